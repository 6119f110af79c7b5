package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;

/**
 * Base of an app's popup screen for a new message.
 */
public abstract class PopinfoBasePopup extends Activity {
}
