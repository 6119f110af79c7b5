package jp.co.valralor.RocketBox.airStamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of RCGeopopService's geofencing broadcast; like that service's bodies, it does nothing.
 */
public class EventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
