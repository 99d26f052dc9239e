// Stand-in for the XG push SDK's background service: a plain Service that does nothing; the
// stand-in registration and delivery need no running service.
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XGPushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
