/*
 * Builds the right-hand part of a title bar as a horizontal row of buttons, each wrapped in a
 * small container that may start with one or two 1 dp separator lines. Each add method first sets
 * two static flags and then calls createButtonLayout, which reads them to choose the separators.
 * Icon buttons get both separators, text buttons get none, and fill icons get only the black one.
 * Because the flags are static, they are shared by every instance.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TitleRightLayout extends LinearLayout {
	/**
	 * Filled from the activity's display in the constructor; every size below is 44 or 1 times
	 * scaledDensity, for example 88 px for a 44 dp icon at density 2.0.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Written by each add method just before createButtonLayout reads them, so that call must
	 * follow the flag assignments.
	 */
	private static Boolean ignoreFirstSeparator;
	private static Boolean ignoreSecondSeparator;
	public static final String TAG_BUTTON = "TAG_BUTTON";
	
	public TitleRightLayout(Activity activity)
	{
		// The view uses the application context, while the activity is needed only to read display
		// metrics.
		super(activity.getApplicationContext());
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}
	
	public LinearLayout addButton(int resId, OnClickListener listener)
	{
		ignoreFirstSeparator = false;
		ignoreSecondSeparator = false;
		LinearLayout l = createButtonLayout();
		
		ImageView view = new ImageView(this.getContext());
		view.setTag(TAG_BUTTON);
		int size = (int)(44 * metrics.scaledDensity);
		view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		view.setScaleType(ImageView.ScaleType.CENTER);
				
		// Shows a half-transparent white highlight while pressed and clears it on release or
		// cancel; returning false lets the click listener still fire.
		view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.argb(128, 255, 255, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // trueにすると親Viewに伝播しない。デフォルトはfalse。
                return false;
	        }
	    });

		view.setImageResource(resId);		
		view.setOnClickListener(listener);		
		l.addView(view);
		addView(l);
		
		return l;
	}
	
	public LinearLayout addButton(String text, OnClickListener listener)
	{		
		ignoreFirstSeparator = true;
		ignoreSecondSeparator = true;
		LinearLayout l = createButtonLayout();
		
		
		Button button = new Button(this.getContext());
		button.setTag(TAG_BUTTON);
		int width = (int)(44 * metrics.scaledDensity);
		// Text buttons are twice the icon width, for example 176 px at density 2.0, and fill the
		// row's height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width * 2, (int)LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0,4,0,0);
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(layoutParams);
		button.setText(text);
		button.setOnClickListener(listener);
		l.addView(button);
		addView(l);
		
		return l;
	}
	
	public LinearLayout addButton(String text, int backgroundColor, int foreColor, OnClickListener listener)
	{		
		ignoreFirstSeparator = true;
		ignoreSecondSeparator = true;
		LinearLayout l = createButtonLayout();
		
		
		Button button = new Button(this.getContext());
		button.setTag(TAG_BUTTON);
		int width = (int)(44 * metrics.scaledDensity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width * 2, (int)LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 4, 0, 0);
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(layoutParams);
		button.setText(text);
		// mutate keeps the multiply tint on this button's background only, not on other buttons
		// sharing the same drawable.
		button.getBackground().mutate().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
		button.setTextColor(foreColor);
		// XOR with 0xFFFFFF flips the RGB bits and keeps alpha, so an opaque black text colour
		// 0xFF000000 gets an opaque white shadow 0xFFFFFFFF.
		button.setShadowLayer(2, 1, 1, 0xFFFFFF ^ foreColor);
		button.setOnClickListener(listener);
		l.addView(button);
		addView(l);
		
		return l;
	}
	
	public LinearLayout addButtonFill(int resId, OnClickListener listener)
	{
		ignoreFirstSeparator = false;
		ignoreSecondSeparator = true;
		LinearLayout l = createButtonLayout();
		
		ImageView view = new ImageView(this.getContext());
		view.setTag(TAG_BUTTON);
		int size = (int)(44 * metrics.scaledDensity);
		view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		// CENTER_CROP scales the image to fill the 44 dp square, where addButton centres it
		// unscaled.
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageResource(resId);		
		view.setOnClickListener(listener);		
		l.addView(view);
		addView(l);
		
		return l;
	}	

	private LinearLayout createButtonLayout()
	{
		LinearLayout l = new LinearLayout(this.getContext());
		l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		l.setGravity(Gravity.CENTER_VERTICAL);
		
		// The first separator is a black line one density-scaled pixel wide and as tall as the
		// container.
		View separatorFirst = new View(this.getContext());
		int separatorWidth = (int)(1 * metrics.scaledDensity);
		LinearLayout.LayoutParams separatorLayoutFirst = new LinearLayout.LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT);
		separatorFirst.setLayoutParams(separatorLayoutFirst);
		separatorFirst.setBackgroundColor(Color.BLACK);
		
		View separatorSecond = new View(this.getContext());
		// Shares the first separator's LayoutParams object, so both lines have the same size.
		separatorSecond.setLayoutParams(separatorLayoutFirst);
		separatorSecond.setBackgroundColor(Color.argb(128, 255, 255, 255));
		
		// The black line comes before the half-white one, giving a dark-then-light edge on the
		// button's left.
		if(!ignoreFirstSeparator)
			l.addView(separatorFirst);
		if(!ignoreSecondSeparator)
			l.addView(separatorSecond);
		return l;
	}

}
