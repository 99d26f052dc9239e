/*
 * Offers an app update from an UpdateVersionBean, downloads the APK in the background, and shows
 * progress in an ongoing notification before installing. showUpgradeDialog builds the dialog. Its
 * update button calls notification(context) and then runs MNetWorkUtil.downLoadFile on
 * MThreadManager with mHandler as the callback. mHandler receives -1, -2 or -3 for failures, 200
 * with the File on success, and any other value as progress. A forced update ("1") keeps the
 * dialog open and turns the negative button into exiting the process.
 */
package com.peltevo.carpool.driver.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RemoteViews;

import com.mars.util.MNetWorkUtil;
import com.mars.util.MThreadManager;
import com.mars.util.MUtil;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.bean.UpdateVersionBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;

public class UpdateUtil {
	private AlertDialog mUpdateDialog;
	private NotificationManager mNotificationManager;
	private Notification notification;
	private Context mContext;
	private RemoteViews remoteViews;
	private static UpdateUtil mUpdateUtil;

	/**
	 * mContext is the context from the first getInstance call. mHandler later uses it for toasts
	 * and for installing the APK.
	 */
	private UpdateUtil(Context mContext) {
		this.mContext = mContext;
	}

	public static UpdateUtil getInstance(Context mContext) {
		if (mUpdateUtil == null)
			mUpdateUtil = new UpdateUtil(mContext);
		return mUpdateUtil;
	}

	public void showUpgradeDialog(final Context context,
			final UpdateVersionBean versionBean) {
		// Dismisses a dialog that is still showing, so only one update dialog is on screen at a
		// time.
		if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
			try {
				mUpdateDialog.dismiss();
			} catch (Exception e) {
			}
		}
		int resId;
		if ("1".equals(versionBean.isforce)) {
			resId = R.string.update_dialog_text_exit;
		} else {
			resId = R.string.update_dialog_text_later;
		}

		String cacheFolder = MUtil.getCacheFolder(context);
		String downloadName = "";
		// Builds the file name from the last path segment of apkaddr, then URL-decodes it. For
		// example, ".../app%20v2.apk" becomes "app v2.apk".
		try {
			downloadName = URLDecoder.decode(versionBean.apkaddr
					.substring(versionBean.apkaddr.lastIndexOf("/") + 1),
					"utf-8");
			// getName drops any directory part that decoding produced, so "x%2F..%2Fa.apk" ends up
			// as "a.apk". A bare "." or ".." is replaced by an empty name.
			downloadName = new File(downloadName).getName();
			if (".".equals(downloadName) || "..".equals(downloadName)) {
				downloadName = "";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final String downloadPath;
		// With no cache folder the path stays empty. The update button then opens apkaddr in a
		// viewer with ACTION_VIEW instead of downloading it.
		if (TextUtils.isEmpty(cacheFolder)) {
			downloadPath = "";
		} else {
			// The folder and the file name are joined exactly as given, with no separator added.
			downloadPath = new StringBuilder(cacheFolder).append(downloadName)
					.toString();
		}

		mUpdateDialog = new AlertDialog.Builder(context)
				.setMessage(
						context.getString(
								R.string.update_dialog_msg,
								versionBean.note == null ? "" : versionBean.note))
				.setPositiveButton(R.string.update_dialog_text_update,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 阻止点击按钮后Dialog自动消失
								setUpdateDialogCancel(mUpdateDialog, false);
								// Because mShowing was just set to false, the dialog stays on
								// screen after this toast and the user can tap again.
								if (!CPDUtil.isNetworkConnected(context)) {
									CPDUtil.toastUser(context,
											R.string.retry_network_connect);
								} else if (TextUtils.isEmpty(downloadPath)) {
									Uri uri = Uri.parse(versionBean.apkaddr);
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									context.startActivity(intent);
								} else {
									// 非强制更新 设置调用dismiss后直接消失
									if (versionBean.isforce != null
											&& !"1".equals(versionBean.isforce)) {
										setUpdateDialogCancel(mUpdateDialog,
												true);
									} else {
										// 强制更新则禁用下载按钮
										Button button = mUpdateDialog
												.getButton(AlertDialog.BUTTON_POSITIVE);
										if (button != null) {
											button.setClickable(false);
											button.setText(R.string.downloading);
										}
									}

									// 通知显示
									notification(context);
									// The download runs off the UI thread and reports back only
									// through mHandler.
									MThreadManager.getInstant().run(
											new Runnable() {
												@Override
												public void run() {
													MNetWorkUtil
															.getInstant()
															.downLoadFile(
																	versionBean.apkaddr,
																	mHandler,
																	downloadPath,
																	"12");
												}
											});
								}
							}
						})
				.setNegativeButton(resId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a forced update ends the process here. Otherwise the dialog closes
						// through its normal dismiss.
						if ("1".equals(versionBean.isforce)) {// 退出程序
							System.exit(0);
						}
					}
				}).create();

		// Back presses and outside touches cannot close the dialog, so only the two buttons decide
		// what happens.
		mUpdateDialog.setCancelable(false);

		try {
			mUpdateDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * 修改dialog的mShowing，控制调用dismiss后是否消失
	 * 
	 * @param dialog
	 * @param cancelable
	 */
	private void setUpdateDialogCancel(Dialog dialog, boolean cancelable) {
		// Sets the mShowing field declared on the superclass of the dialog's runtime class, which
		// is Dialog for an AlertDialog. While mShowing is false, dismiss treats the dialog as
		// already hidden, so a button click does not close it. Reflection failures are printed and
		// then ignored.
		try {
			Field mShowing = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			mShowing.setAccessible(true);
			mShowing.set(dialog, cancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通知显示
	 * 
	 * @param context
	 */
	public void notification(Context context) {
		// Creates the ongoing download notification with id 0. FLAG_NO_CLEAR keeps the user from
		// swiping it away, so only clearNotify removes it. Any exception is ignored.
		try {
			notification = new Notification(R.drawable.ic_launcher,
					new StringBuilder().append(context.getString(R.string.app_name)).append("下载中").toString(),
					System.currentTimeMillis());
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification.flags |= Notification.FLAG_NO_CLEAR;
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.layout_notification);
			remoteViews.setTextViewText(R.id.lay_notification_tv_content,
					new StringBuilder().append(context.getString(R.string.app_name)).append("下载中").toString());
			notification.contentView = remoteViews;
			mNotificationManager.notify(0, notification);
		} catch (Exception e) {
		}
	}

	/**
	 * 通知下载进度
	 * 
	 * @param progress
	 */
	public void notification(int progress) {
		// Does nothing until notification(context) has created remoteViews. The bar's maximum is
		// 100, so progress is expected as a percentage and reposted under the same id 0.
		try {
			if (remoteViews != null) {
				remoteViews.setProgressBar(R.id.lay_notification_progress, 100,
						progress, false);
				mNotificationManager.notify(0, notification);
			}
		} catch (Exception e) {
		}

	}
	
	public void clearNotify(){
		if(mNotificationManager!=null){
			mNotificationManager.cancel(0);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds UpdateUtil, and the
	 * download thread posts to it.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Button button = null;
			if (mUpdateDialog != null) {
				button = mUpdateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			}
			
			switch (msg.what) {
			// On each error code (-1, -2, -3) the notification is cleared. The button is made
			// clickable again and labelled with the error, so tapping it retries the download.
			case -1:
				CPDUtil.toastUser(mContext, R.string.no_memory);
				clearNotify();
				if (button != null) {
					button.setClickable(true);
					button.setText(R.string.no_memory);
				}
				break;
			case -2:
				CPDUtil.toastUser(mContext, R.string.down_retry);
				clearNotify();
				if (button != null) {
					button.setClickable(true);
					button.setText(R.string.down_retry);
				}
				break;
			case -3:
				CPDUtil.toastUser(mContext, R.string.network_err);
				clearNotify();
				if (button != null) {
					button.setClickable(true);
					button.setText(R.string.network_err);
				}
				break;
			// On success, msg.obj carries the downloaded File, which is handed to
			// CPDUtil.installAPK.
			case 200:
				clearNotify();
				File downloadFile = (File)msg.obj;
				if (button != null) {
					button.setClickable(true);
					button.setText(R.string.download_finished);
				}
				CPDUtil.installAPK(mContext, downloadFile);
				break;
			// Any other what value is treated as a progress percentage, so a progress of exactly
			// 200 would be read as success instead.
			default:// 通知显示运动进度条
				notification(msg.what);
				break;
			}
		};
	};

}
