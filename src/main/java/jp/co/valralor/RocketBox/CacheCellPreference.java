/*
 * Makes its bound row view clickable before the base Preference binds it; a null view is passed on
 * to the base class unchanged.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class CacheCellPreference extends Preference {

	public CacheCellPreference(Context context) {
        super(context);
    }
	
    public CacheCellPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        if (view != null) {
            view.setClickable(true);
        }
        super.onBindView(view);
     }
}
