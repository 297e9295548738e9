/*
 * On every broadcast it receives, this receiver starts MedService three times, each time with a
 * different action: report, health tip, then updated order. Each request is a separate
 * startService call, so the service receives three independent intents.
 */
package cn.dortalor.med_sys_patient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MedAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "MedAlarmReceiver";
	private static final boolean DEBUG = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		serviceRequest(context, MedService.ACTION_GET_REPORT);
		serviceRequest(context, MedService.ACTION_GET_HEALTH_TIP);
		serviceRequest(context, MedService.ACTION_GET_UPDATED_ORDER);
	}

	/**
	 * A null action returns without starting anything; the three callers always pass constants.
	 */
	private void serviceRequest(Context context, String action) {
		if (null == action) {
			return;
		}
		Intent i = new Intent(context, MedService.class);
		i.setAction(action);
		context.startService(i);
	}
}
