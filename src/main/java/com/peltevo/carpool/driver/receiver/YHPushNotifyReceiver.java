/*
 * Handles two broadcasts. The first is a click on the app's own order notification, which opens
 * MainActivity as the launcher entry when the flag is "0". The second is a pushed order-state
 * action, which sets the order-state-changed flag on App.
 */
package com.peltevo.carpool.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.MainActivity;

/**
 * 
 * Description: 处理系统自带的的通知栏点击
 */

public class YHPushNotifyReceiver extends BroadcastReceiver {

    public static final String ACTION_ORDER_NOTIFY_CLICKED_ORDERED = "com.peltevo.carpool.driver.action.ACTION_NOTIFY_CLICKED_ORDERED";

    public static final String EXT_NOTIFY_FLAG = "ext_notify_flag";

    public static final String EXT_NOTIFY_PARAMS = "ext_notify_params";

    @Override
    public void onReceive(Context context, Intent intent) {
        String ActionName = intent.getAction();
        if (ACTION_ORDER_NOTIFY_CLICKED_ORDERED.equals(ActionName)) {
            String and_notification_flag = intent.getStringExtra(EXT_NOTIFY_FLAG);
            intent.getStringExtra(EXT_NOTIFY_PARAMS);

            Intent intent2 = new Intent();
            intent2.setClass(context, MainActivity.class);
            // Flag "2" and every other value start nothing.
            if ("0".equals(and_notification_flag)) {
                // 启动主界面
                intent2.setAction(Intent.ACTION_MAIN);
                intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                // This flag is needed because the activity is started from a receiver's context
                // rather than from an activity.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                context.startActivity(intent2);
            } else if ("2".equals(and_notification_flag)) {
                // 暂不处理
            }
        } else if("com.peltevo.carpool.driver.ACTION_STATE_PUSHED".equals(ActionName)) {
        	// Only the flag is set here; no order data is loaded.
        	App.getInstance().setOrderStateChanged(true);
        }
    }

}
