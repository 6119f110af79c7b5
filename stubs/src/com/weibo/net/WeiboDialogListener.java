// Stand-in for the Weibo SDK's WeiboDialogListener: the outcome of the sign-in dialog.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {

    void onComplete(Bundle values);

    void onCancel();

    void onError(DialogError e);

    void onWeiboException(WeiboException e);
}
