/*
 * Base class for the app's screens, sharing screen setup, broadcast handling and access prompts.
 * On create it records the screen size into App once and picks a theme from the "ext_theme" extra.
 * While resumed it receives ordered broadcasts at a priority above earlier registrations, delivers
 * any pending state change, tracks the page in analytics and asks for notification access when
 * none is granted; onPause undoes the receiver and the analytics tracking. A RESULT_BACK_TO_PAGE
 * result is passed back up the stack until it reaches the named class or MainActivity. Back
 * presses can optionally require a second press within two seconds to exit.
 */
package com.peltevo.carpool.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

    public static final String EXT_URL_BACK_TO_PAGE = "ext_url_back_to";
    public static final String EXT_CLASS_BACK_TO = "ext_class_back_to";
    public static final int RESULT_BACK_TO_PAGE = 16;

    /**
     * Created once per activity and registered in onResume, then unregistered in onPause, so it
     * only hears broadcasts while the activity is in the foreground.
     */
    BroadcastReceiver mNotifyReceiver;

    private boolean enableBackConfirm = false;
    /**
     * Time of a pending first back press; 0 means no press is pending.
     */
    private long firstBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only the first activity in the process measures the display; later ones reuse the stored
        // size.
        if (App.getInstance().mScreenHeight <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            App.getInstance().mScreenHeight = dm.heightPixels;
            App.getInstance().mScreenWidth = dm.widthPixels;
        }
        if(getIntent()!=null&&getIntent().hasExtra("ext_theme")){
            // "main_invser" is matched ignoring case; any other value, or no extra, gives
            // mainTheme.
            if("main_invser".equalsIgnoreCase(getIntent().getStringExtra("ext_theme")))
                setTheme(R.style.mainInverseTheme);
            else
                setTheme(R.style.mainTheme);
        }else
            setTheme(R.style.mainTheme);

        // A newly created activity drops any pending state-change flag, so its own onResume does
        // not report that change.
        if (App.getInstance().isOrderStateChanged()) {
            App.getInstance().setOrderStateChanged(false);
        }

        firstBackPressTime = 0;
    }

    /**
     * Hook for subclasses to tint the system bar; does nothing by default.
     * @param rootView
     * @param backgroundId
     */
    protected void initSystemBarTint(View rootView, int backgroundId) {

    }

    public void setStatusBarTintColor(int color){

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(color);
    }

    private  void setTranslucentStatus(Activity activity, boolean on) {

        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        tryHandleBackToPage(resultCode, data);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Unregistering a receiver that isn't registered throws, and that is swallowed here.
        try {
            unregisterReceiver(mNotifyReceiver);
        } catch (Exception e) {
        }

        MobclickAgent.onPageEnd(getClass().getSimpleName());//for activity for single, fragment for multiple
        MobclickAgent.onPause(this);
    }

    protected boolean statisticsMe() {
        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Delivers a state change recorded while this activity wasn't listening, then clears the
        // flag so it is reported once.
        if (App.getInstance().isOrderStateChanged()) {
            this.onStatePushed(App.getInstance().getDriverState());
            App.getInstance().setOrderStateChanged(false);
        }

        registNotifyReceiver();

        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);

        // Subclasses return false from checkAccess to skip the notification-access prompt.
        if (checkAccess()) {
            if (!App.getInstance().isNotifyServiceEnabled(this)) {
                showConfirmDialog();
            }
        }
    }

    protected boolean checkAccess() {
        return true;
    }

    private BroadcastReceiver getNotifyReceiver() {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Each handled broadcast is aborted, so receivers with lower priority never see
                // it.
                if("com.peltevo.carpool.driver.action.ACTION_NOTIFY_CLICKED_ORDERED".equals(action)) {
                    BaseActivity.this.onNotifyClicked(intent);
                    abortBroadcast();
                }
                else if("com.peltevo.carpool.driver.ACTION_STATE_PUSHED".equals(action)) {
                    BaseActivity.this.onStatePushed(intent.getIntExtra("state", 0));
                    abortBroadcast();
                }
            }
        };
    }

    protected void registNotifyReceiver(){

        if (mNotifyReceiver == null) {
            mNotifyReceiver = getNotifyReceiver();
        }
        IntentFilter filter = new IntentFilter("com.peltevo.carpool.driver.action.ACTION_NOTIFY_CLICKED_ORDERED");
        filter.addAction("com.peltevo.carpool.driver.ACTION_STATE_PUSHED");
        // Post-increment: the first registration gets priority 0, the next 1, and so on, so the
        // latest resumed activity outranks the others.
        filter.setPriority(App.getInstance().mNotifyPriority++);
        // Only senders holding this permission can reach the receiver; App.tryNotifyStatePushed
        // sends with the same permission.
        registerReceiver(mNotifyReceiver, filter, "com.peltevo.carpool.driver.permission.RECEIVE_ORDERED_BROADCAST", null);
    }

    @Override
    protected void onDestroy() {

        // Dismisses the access dialog so it doesn't outlive its window.
        if (mAccessConfirmDialog != null) {
            mAccessConfirmDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * A RESULT_BACK_TO_PAGE result with data whose EXT_CLASS_BACK_TO equals this class's simple
     * name stops here. Otherwise the activity sets the same result and finishes, so the result
     * climbs the stack. MainActivity always stops it. Example: with stack Main, A, B, C, a result
     * naming "A" finishes C and B and then stops at A.
     */
    private void tryHandleBackToPage(int resultCode, Intent data) {

        if (resultCode == RESULT_BACK_TO_PAGE && data != null) {
            boolean backToThisActivity = false;

            if (!backToThisActivity) {
                String classBackTo = data.getStringExtra(EXT_CLASS_BACK_TO);
                if(TextUtils.isEmpty(classBackTo) == false) {
                    if (getClass().getSimpleName().equals(classBackTo)) {
                        backToThisActivity = true;
                    }
                }
            }

            if (!backToThisActivity && !MainActivity.class.getSimpleName().equals(getClass().getSimpleName())) {

                setResult(RESULT_BACK_TO_PAGE, data);
                finish();
            }
        }
    }

    public void enableBackConfirm(boolean enable) {
        enableBackConfirm = enable;
    }

    @Override
    public void onBackPressed() {

        // With confirmation enabled, the first press only shows a toast, and firstBackPressTime is
        // reset 2000 ms later. A second press inside that window exits; one after it counts as a
        // new first press.
        if(enableBackConfirm && firstBackPressTime<=0) {
            firstBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_LONG).show();
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBackPressTime = 0;
                }
            }, 2000);
        } else
            super.onBackPressed();
    }

    protected void onNotifyClicked(Intent intent) {

        final String notifyFlag = intent.getStringExtra("ext_notify_flag");
        intent.getStringExtra("ext_notify_params");
        // Only flag "0" is acted on: it restarts the app through LaunchActivity as a launcher
        // entry in a new task.
        if ("0".equals(notifyFlag)) {
            Intent i = new Intent();
            i.setClass(this, LaunchActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(i);
        }
    }

    /**
     * Subclasses override this to react to a pushed driver state code.
     */
    protected void onStatePushed(int state) {
        //NOP
    }

    private AlertDialog mAccessConfirmDialog;
    private void showConfirmDialog() {

        // A new dialog is built only when none is showing, so repeated resumes don't stack
        // prompts.
        if (mAccessConfirmDialog == null || !mAccessConfirmDialog.isShowing()) {

            mAccessConfirmDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.notify_access_msg)
                    .setTitle(R.string.notify_access_title)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens the notification listener settings or the
                                    // accessibility settings, depending on API level.
                                    App.getInstance().openNotificationAccess(BaseActivity.this);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .create();
            // Failures to show, for example while the activity is finishing, are swallowed.
            try {
                mAccessConfirmDialog.show();
            } catch (Exception e) {
            }
        }
    }
}
