/*
 * Single-method hook that receives a context and one UserNotification to send.
 */
package com.zalrotix.geopop.sdk.callback;

import android.content.Context;

import com.zalrotix.geopop.sdk.model.UserNotification;

public interface NotificationCallback {

    void send(Context context, UserNotification notification);
}
