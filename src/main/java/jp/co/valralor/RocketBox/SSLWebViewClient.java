/*
 * A WebViewClient that, when a page hits an SSL certificate error, shows a dialog asking the user
 * whether to go on. Yes lets the load proceed. No, or the back key, cancels the load and then acts
 * on the transition mode given at construction: it finishes the current activity, returns to
 * MainActivity, or stays where it is. The context must be an Activity for the two navigating
 * modes, because backPage casts it.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//-------------------------------------------------------------------------------
// 証明書のエラーを受け取るための通信のオーバーライド
//-------------------------------------------------------------------------------
public class SSLWebViewClient extends WebViewClient {
	/**
	 * Transition modes handed to the constructor and read by backPage after the user declines.
	 */
	public static final int TRANSITION_UNSPECIFIED  = 0;
	public static final int TRANSITION_BACKSTACK    = 1;
	public static final int TRANSITION_MAIN         = 2;
    private Context mContext;
    private int mTransition;

    public SSLWebViewClient(Context context) {
        mContext = context;
        mTransition = TRANSITION_UNSPECIFIED;
    }

    public SSLWebViewClient(Context context, int aTransition) {
        mContext = context;
        mTransition = aTransition;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.ssl_alert);
        // Not cancelable, so back and outside taps do not silently close the dialog; the key
        // listener below answers the handler for the back key itself.
        builder.setCancelable(false);
        // はい
        builder.setPositiveButton(R.string.ssl_alert_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
        // いいえ
        builder.setNegativeButton(R.string.ssl_alert_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    backPage(mContext, mTransition);
                }
            });
        // BackKey
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acts only on key release, so one back press triggers the cancel and
                    // navigation once, not on both the down and the up event.
                    if ((KeyEvent.KEYCODE_BACK == keyCode)
                        && (KeyEvent.ACTION_UP == event.getAction())) {
                        handler.cancel();
                        // Needs an explicit dismiss, because the dialog is not cancelable and
                        // returning true consumes the key.
                        dialog.dismiss();
                        backPage(mContext, mTransition);
                        return true;
                    }
                    // それ以外の場合はfalse
                    return false;
                }});
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * SSLエラーが発生した際に遷移元の画面に戻る
     *
     * @param context コンテキスト
     * @param transitionFlag 遷移元のフラグ
     *                       <li> TRANSITION_BACKSTACK バックスタックから戻る（<code>finish()</code>）</li>
     *                       <li> TRANSITION_MAIN MainActivityに戻る</li>
     *                       <li> TRANSITION_UNSPECIFIED 何もしない</li>
     */
    private void backPage(Context context, int transitionFlag) {
        // TRANSITION_UNSPECIFIED, or any other value, matches no case, and the user stays on the
        // current page.
        switch (transitionFlag) {
        case TRANSITION_BACKSTACK: {
            ((Activity)context).finish();
            break;
        }
        case TRANSITION_MAIN: {
            Intent intent = new Intent();
            Activity activity = (Activity)context;
            intent.setClass(activity, MainActivity.class);
            // CLEAR_TOP closes the activities stacked above an existing MainActivity in the task,
            // so the user lands back on it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // Zero for both animation resources turns off the switch animation.
            activity.overridePendingTransition(0, 0);
            break;
        }
        }
    }
}
