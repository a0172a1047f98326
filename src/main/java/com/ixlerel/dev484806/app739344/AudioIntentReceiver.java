/*
 * Accepts broadcasts delivered to this receiver and does nothing with them, since onReceive is
 * empty.
 */
package com.ixlerel.dev484806.app739344;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
