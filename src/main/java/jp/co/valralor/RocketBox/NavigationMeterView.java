/*
 * Draws a horizontal progress meter: START and GOAL labels, a track whose coloured part and marker
 * advance by current/goal, and a bubble above the marker showing the current and goal distances.
 * NavigationActivity calls setGoal with the starting distance, then setCurrent as the user moves.
 * Each setter invalidates the view so onDraw repaints with the new values. Positions use fixed
 * pixel offsets.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class NavigationMeterView extends View {
	private static final String START = "START";
	private static final String GOAL = "GOAL";
	private int goal = 0;
	private int current = 0;
	private Bitmap mark;

	public NavigationMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.meter_mark );
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getContext().getResources();

		// The marker runs from x 100 (ratio 0) to width minus 100 (ratio 1). Example: width 700
		// gives scale 500, and ratio 0.36 puts the marker at 280.
		int scale = getWidth() - 200;
		// Integer arithmetic: height 200 puts the track at y 150, in the lower half drawn as the
		// base.
		int base = getHeight() / 4 * 3;
		// A goal of 0 would divide by zero, so the marker stays at the start instead.
		float ratio = (goal==0) ? 0f : (float)current / (float)goal;

        // 土台の描き出し
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { resources.getColor(R.color.base_highlight), resources.getColor(R.color.base), resources.getColor(R.color.base) });
		gd.setBounds(0, getHeight() / 2, getWidth(), getHeight());
		gd.draw(canvas);

        // 土台の境界線の描き出し
        paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setColor(0xFF000000);
		canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, paint);

		// メーター全体の枠線を黒くする
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(7);
		paint.setColor(0xFF000000);
		// A thick black line one pixel up and left of the white one gives the track an outline.
		canvas.drawLine(84-1, base-1, scale+100+16, base-1, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawLine(84, base, scale+100+16, base, paint);

		// 線条の描き出し
		paint.setColor( getContext().getResources().getColor(R.color.sky_blue) );
		// The onomichi customisation flag replaces the sky-blue progress colour with grey.
		if (resources.getString(R.string.customize_for_onomichi).equals("1")) {
    			paint.setARGB(255, 184, 184, 184);
    	}
		
		int mark_pos = (int) (ratio * scale) + 100;
		canvas.drawLine(84, base, mark_pos + 8, base, paint);
		
		// START と GOALの文字を描き出す
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(18);
		paint.setColor(0xFF000000);
		// Each label is drawn in black, then in white one pixel up and left, giving a shadow.
		canvas.drawText(START, 20, base + (-paint.ascent()/2) - 1, paint);
		canvas.drawText(GOAL, getWidth() - (20 + paint.measureText(GOAL)), base + (-paint.ascent()/2) - 1, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText(START, 20 - 1, base + (-paint.ascent()/2) - 2, paint);
		canvas.drawText(GOAL, getWidth() - (20 + paint.measureText(GOAL)) - 1, base + (-paint.ascent()/2) - 2, paint);

        // The marker is a square of side height/2 - 40, centred on the marker position on the
        // track.
        int symbol_size = getHeight() / 2 - 40;
        canvas.drawBitmap( mark, new Rect( 0, 0, mark.getWidth(), mark.getHeight() ), new Rect( mark_pos - symbol_size / 2, base - symbol_size / 2, mark_pos + symbol_size / 2, base + symbol_size / 2 ), paint );

		// 吹き出しの描き出し
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(24);
		// The bubble width comes from a fixed sample string, so it does not change as the digits
		// change.
		String sample = "0000.0 km";
		int width = (int) (20 + paint.measureText(sample) + 20);
		int height = getHeight()/2 - 10;
		
		// 吹き出し矢印の枠を描画
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(0xC4, 0x00, 0x00, 0x00));
		Path triangle = new Path();

		triangle.moveTo(mark_pos - symbol_size / 2, height + 0);
		triangle.lineTo(mark_pos + symbol_size / 2, height + 0);
		// The triangle's tip points down from the bubble's bottom edge toward the marker.
		triangle.lineTo(mark_pos, (getHeight() / 2 - symbol_size) / 2 + height);

		canvas.drawPath(triangle, paint);

		float right = mark_pos + width / 2;
		canvas.drawRoundRect( new RectF( mark_pos - width / 2, 0, right, height + 0 ), 7, 7, paint );// 角丸四角形を描画
		
		// 現在の距離を文字で表記
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xFFFFFFFF);
		String distance = convertLabel(current);
		// The current distance sits in the upper part of the bubble and the goal distance is
		// bottom-aligned, both right-aligned 20 px from the edge.
		int step = (height - (0+50)) / 2;
		canvas.drawText(distance, right - (20 + paint.measureText(distance)), step - paint.ascent(), paint);

        // goalの距離を文字で表記
		paint.setTextSize(16);
		distance = "/ " + convertLabel(goal);
		canvas.drawText(distance, right - (20 + paint.measureText(distance)), height - step - paint.descent(), paint);
	}

	private String convertLabel(int distance) {
		// Integer division truncates to tenths: 1234 gives 12, then 1.2 km; 850 stays "850 m".
		if (distance >= 1000) {
			return String.valueOf(distance / 100 / 10.0f) + " km";
		}else{
			return String.valueOf(distance) + " m";
		}
	}
	
	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		// Invalidating makes the meter redraw with the new progress on the next frame.
		this.current = current;
		invalidate();
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
		invalidate();
	}

}
