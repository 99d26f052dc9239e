package com.peltevo.carpool.driver;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的等待框
 */
public class WaitingTask {
	private static ProgressDialog mDialog;

	public static void showWait(Context context) {
		showWait(context, 0);
	}

	/** msgId: a string resource shown in the dialog, 0 for none */
	public static void showWait(Context context, int msgId) {
		closeDialog();
		try {
			mDialog = new ProgressDialog(context);
			mDialog.setCanceledOnTouchOutside(false);
			if (msgId != 0) {
				mDialog.setMessage(context.getString(msgId));
			}
			mDialog.show();
		} catch (Exception e) {
			// e.g. the window of a finished activity
			mDialog = null;
		}
	}

	public static void closeDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
		}
		mDialog = null;
	}
}
