// Stand-in for the Baidu push SDK: starting the service does nothing; no Baidu channel is
// delivered by the stand-ins.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
