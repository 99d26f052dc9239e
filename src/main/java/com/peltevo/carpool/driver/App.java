/*
 * Application-wide singleton that holds the shared driver state and helper routines for the app's
 * screens and services. handleUiShowByState turns a server work flag and order state into a driver
 * state code from 1 to 7 and stores it. doHandleUiShowByState then either launches the matching
 * screen, or broadcasts the state to running activities, and starts or stops NewOrderService's tip
 * along the way. doPlaySound loops the new-order sound and pauses text-to-speech through
 * TtsService, and doStopSound reverses both. Other helpers start background services by intent,
 * parse JSON with Gson, dial numbers and read secure settings to see whether notification or
 * accessibility access is granted.
 */
package com.peltevo.carpool.driver;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.Gson;
import com.peltevo.carpool.driver.bean.MsgBean;
import com.peltevo.carpool.driver.bean.TtsItemBean;
import com.peltevo.carpool.driver.bean.UpdateVersionBean;
import com.peltevo.carpool.driver.service.LocUploadService;
import com.peltevo.carpool.driver.service.NewOrderService;
import com.peltevo.carpool.driver.service.QueryStateService;
import com.peltevo.carpool.driver.service.TtsService;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.util.TtsUtil;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    /**
     * Used to build explicit component names and to match entries in the secure settings lists.
     */
    public static final String PACKAGE_NAME = "com.peltevo.carpool.driver";

    /**
     * Stored by onCreate and handed out by getInstance to static callers.
     */
    private static App mApp;

    /**
     * Filled by BaseActivity.onCreate from the display metrics while mScreenHeight is still zero
     * or less.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    public int mTintInsertTop;
    public int mTintInsertTopWithActionBar;
    /**
     * Post-incremented each time a BaseActivity registers its receiver, so the most recently
     * resumed activity gets the highest ordered-broadcast priority and hears a broadcast first.
     */
    public int mNotifyPriority = 0;

    public interface OnLocationGetListener {
        void onGet(String addrString);
    }

    /**
     * Entries are kept unique by reference; see addOnLocationGetListener.
     */
    private ArrayList<OnLocationGetListener> mListener=new ArrayList<OnLocationGetListener>();

    /**
     * The new-order player; it is released and nulled before a new one is made and on stop, so at
     * most one is held.
     */
    private MediaPlayer mNewOrderPlayer;

    @Override
    public void onCreate() {

        super.onCreate();

        checkSoundPool();

        TtsUtil.getInstance().initTts(this);

        mApp = this;
    }

    /**
     * Returns the instance stored by onCreate; while none is stored it creates and stores a plain
     * App object.
     */
    public static App getInstance() {

        if (null == mApp) {
            mApp = new App();
        }
        return mApp;
    }


  
    public void addOnLocationGetListener(OnLocationGetListener listener) {

        // Identity check: adding the same listener object twice leaves a single entry.
        for(OnLocationGetListener li:mListener) {
            if (li == listener) {
                return;
            }
        }
        mListener.add(listener);
    }

    /**
     * Parses with a fresh Gson. If parsing throws or gives null, as Gson does for null or empty
     * input, it falls back to c's no-arg constructor. If that also fails, the result is null.
     */
    public <T> T getBeanFromJson(String ret, Class<T> c) {

        Object bean = null;
        try {
            bean = new Gson().fromJson(ret, c);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bean == null) {
            try {
                bean = c.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
        return (T)bean;
    }

    /**
     * Tries ACTION_CALL first and, only when no activity handles it, retries the same tel: URI
     * with ACTION_VIEW; a failure of the second attempt is dropped silently.
     */
    public void callPhone(Context context, String phone) {

        boolean succ = false;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        try{
            context.startActivity(intent);
            succ = true;
        }catch(ActivityNotFoundException e){
        }
        if(!succ){
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
            try{
                context.startActivity(intent);
            }catch(ActivityNotFoundException e){
            }
        }
    }

    /**
     * Shakes and focuses the view. A non-empty toastStr wins; otherwise toastTextId is used only
     * when above zero; with neither there is no toast.
     */
    public void tipInputErr(View view, String toastStr, int toastTextId) {

        Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
        view.startAnimation(shake);
        view.requestFocus();

        if (false == TextUtils.isEmpty(toastStr)) {
            CPDUtil.toastUser(view.getContext(), toastStr);
        }
        else if (toastTextId > 0) {
            CPDUtil.toastUser(view.getContext(), toastTextId);
        }
    }

    /**
     * 播放声音
     */
    public int doPlaySound(String sound, int loop) {

        // Releases any player from an earlier call so repeated new-order alerts never stack.
        if (mNewOrderPlayer != null) {
            mNewOrderPlayer.release();
            mNewOrderPlayer = null;
        }

        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream to at least half of its maximum. Example: max 15 gives 7.5, so a
        // current volume of 5 is set to (int) 7.5 = 7, and the volume UI is shown; a current
        // volume of 8 is left alone.
        float halfVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0f;
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (streamVolumeCurrent < halfVolume) {
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int) halfVolume, AudioManager.FLAG_SHOW_UI);
        }

        // create returns null when the player can't be prepared; then nothing plays, but TTS is
        // still paused below.
        mNewOrderPlayer = MediaPlayer.create(App.this, R.raw.neworder);

        if (mNewOrderPlayer != null) {
            // Loops until doStopSound stops it, so the alert keeps sounding until stopped.
            mNewOrderPlayer.setLooping(true);
            if (!mNewOrderPlayer.isPlaying()) {
                mNewOrderPlayer.start();
            }
        }

        // Keeps spoken messages from overlapping the alert; doStopSound resumes them. The method
        // returns 0 in every case.
        getInstance().pauseTts(getInstance().getApplicationContext());
        return 0;
    }

    public void checkSoundPool() {

    }

    /**
     * 停止播放
     */
    public void doStopSound() {

        doStopSound(0);
    }

    /**
     * 停止播放
     */
    public void doStopSound(int sid) {

        // Exceptions from stop or release are swallowed so that TTS is still resumed below.
        try {
            if (mNewOrderPlayer != null) {
                mNewOrderPlayer.stop();
                mNewOrderPlayer.release();
                mNewOrderPlayer = null;
            }
        } catch (Exception e) {

        }

        // Balances the pauseTts sent by doPlaySound.
        getInstance().resumeTts(getInstance().getApplicationContext());
    }

    /**
     * Wall-clock milliseconds recorded by the latest setApiTime call; 0 until then.
     */
    private long mLastApiTime;

    public void setApiTime() {

        mLastApiTime = System.currentTimeMillis();
    }

    public long getLastApiTime() {

        return mLastApiTime;
    }

    /**
     * Driver state code from 1 to 7. handleUiShowByState never writes 0, so once set the last
     * known state persists.
     */
    private int mDriverState = 0;//0,null or unknown;

    public int getDriverState() {

        return mDriverState;
    }

    public void handleUiShowByState(int wflg, int orderState, int from, long newOrderOfs) {

        handleUiShowByState(wflg, orderState, from, newOrderOfs, true);
    }

    /**
     * wflg 1 and 2 map straight through. wflg 3 or 4 and wflg 5 map orderState through their own
     * tables, and unknown order states fall back to 1. Example: wflg 3 with orderState 2 gives 5,
     * while wflg 5 with orderState 2 gives 7. wflg 0 or any other value leaves 0 and stores
     * nothing. With jump false the state is only stored.
     */
    public void handleUiShowByState(int wflg, int orderState, int from, long newOrderOfs, boolean jump) {

        int state = 0;
        switch (wflg) {
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            case 2:
                state = 2;
                break;
            case 3:
            case 4:
                if (orderState == 0) {
                    state = 1;
                }
                else if (orderState == 1) {
                    state = 3;
                }
                else if (orderState == 2) {
                    state = 5;
                }
                else if (orderState == 3) {
                    state = 4;
                }
                else if (orderState == 4) {
                    state = 6;
                }
                else if (orderState == 5) {
                    state = 7;
                }
                else {//unknown
                    state = 1;
                }
                break;
            case 5:
                if (orderState == 0) {
                    state = 1;
                }
                else if (orderState == 1) {
                    state = 4;
                }
                else if (orderState == 2) {
                    state = 7;
                }
                else if (orderState == 3) {
                    state = 4;
                }
                else if (orderState == 4) {
                    state = 7;
                }
                else if (orderState == 5) {
                    state = 7;
                }
                else {//unknown
                    state = 1;
                }
                break;
            default:
                break;
        }
        // Zero means the flags gave no usable state, so neither the stored state nor the UI
        // changes.
        if (state != 0) {
            mDriverState = state;
            if (jump) {
                doHandleUiShowByState(from, newOrderOfs);
            }
        }
    }

    /**
     * Picks a target screen for the stored state. States 1 and 2 map to MainActivity, 3 to
     * OrderTakingActivity, and 4 to 7 to OrderTakenActivity. A target is picked only when the top
     * task is unknown, belongs to this app, or the call came from a push (from == 2); states 3 and
     * 4 also get a target while NewOrderService has not tipped. Otherwise the state goes to
     * tryNotifyStatePushed.
     */
    public void doHandleUiShowByState(int from, long newOrderOfs) {

        int state = getInstance().getDriverState();
        if (state == 0) {
            return;
        }

        Intent intent = new Intent();
        // NEW_TASK is needed because the start comes from the application context; CLEAR_TASK
        // replaces the task's activities with the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String cName = null;
        ComponentName currentComponentName = getTopActivity();
        // Empty strings stand in when no top task is known, so the comparisons below need no null
        // checks.
        final String currentActivity = currentComponentName == null ? "" : currentComponentName.getClassName();
        final String currentPkg = currentComponentName == null ? "" : currentComponentName.getPackageName();
        switch (state) {
            case 1:
                if (TextUtils.isEmpty(currentPkg) || getInstance().getPackageName().equals(currentPkg) || (from == 2)) {
                    cName = "com.peltevo.carpool.driver.MainActivity";
                }
                else {
                    tryNotifyStatePushed(state, from);
                }

                // States other than 3 and 4 stop the new-order tip if NewOrderService has flagged
                // one as shown.
                stopTipUserIfTipped();
                break;

            case 2:
                if (TextUtils.isEmpty(currentPkg) || getInstance().getPackageName().equals(currentPkg) || (from == 2)) {
                    cName = "com.peltevo.carpool.driver.MainActivity";
                }
                else {
                    tryNotifyStatePushed(state, from);
                }

                stopTipUserIfTipped();
                break;
            case 3://OrderTaking
                if (TextUtils.isEmpty(currentPkg) || getInstance().getPackageName().equals(currentPkg) || (from == 2) || (NewOrderService.mHasTipped == false)) {
                    cName = "com.peltevo.carpool.driver.OrderTakingActivity";
                } else {
                    tryNotifyStatePushed(state, from);
                }

                // States 3 and 4 always ask NewOrderService to start tipping, passing newOrderOfs
                // as "ofs", whichever branch ran above.
                Intent newOrderService = new Intent();
                newOrderService.setClass(this, NewOrderService.class);
                newOrderService.putExtra("cmd", NewOrderService.CMD_START_TIP_USER);
                newOrderService.putExtra("ofs", newOrderOfs);
                startService(newOrderService);
                break;
            case 4://OrderTaken
                if (TextUtils.isEmpty(currentPkg) || getInstance().getPackageName().equals(currentPkg) || (from == 2) || (NewOrderService.mHasTipped == false)) {
                    cName = "com.peltevo.carpool.driver.OrderTakenActivity";
                } else {
                    tryNotifyStatePushed(state, from);
                }

                newOrderService = new Intent();
                newOrderService.setClass(this, NewOrderService.class);
                newOrderService.putExtra("cmd", NewOrderService.CMD_START_TIP_USER);
                newOrderService.putExtra("ofs", newOrderOfs);
                startService(newOrderService);
                break;
            case 5:
            case 6:
                if (TextUtils.isEmpty(currentPkg) || getInstance().getPackageName().equals(currentPkg) || (from == 2)) {
                    cName = "com.peltevo.carpool.driver.OrderTakenActivity";
                } else {
                    tryNotifyStatePushed(state, from);
                }

                stopTipUserIfTipped();
                break;
            case 7:
                if (TextUtils.isEmpty(currentPkg) || getInstance().getPackageName().equals(currentPkg) || (from == 2)) {
                    cName = "com.peltevo.carpool.driver.OrderTakenActivity";
                } else {
                    tryNotifyStatePushed(state, from);
                }

                stopTipUserIfTipped();
                break;
            default:
                break;
        }

        // With no target, or the target already on top, the state is broadcast instead of
        // relaunching the screen.
        if (TextUtils.isEmpty(cName) || cName.equals(currentActivity)) {
            tryNotifyStatePushed(state, from);
        } else {
            // MainActivity is relaunched only over the order screens, LaunchActivity or
            // LoginActivity; over any other screen, including a foreign one after a push, the
            // state is broadcast instead.
            if ("com.peltevo.carpool.driver.MainActivity".equals(cName)) {
                if ("com.peltevo.carpool.driver.OrderTakenActivity".equals(currentActivity)
                        || "com.peltevo.carpool.driver.OrderTakingActivity".equals(currentActivity)
                        || "com.peltevo.carpool.driver.LaunchActivity".equals(currentActivity)
                        || "com.peltevo.carpool.driver.LoginActivity".equals(currentActivity)) {
                    intent.setClassName(PACKAGE_NAME, cName);
                    getInstance().getApplicationContext().startActivity(intent);
                } else {
                    tryNotifyStatePushed(state, from);
                }
            }
            else {
                // Order screens are launched whenever they differ from the top activity.
                intent.setClassName(PACKAGE_NAME, cName);
                getInstance().getApplicationContext().startActivity(intent);
            }
        }
    }

    //broadcast the new state to the running activities (only for pushed states)
    public void tryNotifyStatePushed(int state, int from) {

        // Only pushed states (from == 2) are broadcast; other sources are dropped. Senders and
        // receivers use the same permission, and BaseActivity receivers abort the ordered
        // broadcast, so only the highest-priority registered activity gets it.
        if (from == 2) {
            Intent intent = new Intent("com.peltevo.carpool.driver.ACTION_STATE_PUSHED");
            intent.putExtra("state", state);
            getInstance().getApplicationContext().sendOrderedBroadcast(intent, "com.peltevo.carpool.driver.permission.RECEIVE_ORDERED_BROADCAST");
        }
    }

    public void stopTipUserIfTipped() {

        // mHasTipped is a static flag of NewOrderService; a stop command is sent only while it is
        // set.
        if (NewOrderService.mHasTipped) {
            Intent newOrderService = new Intent();
            newOrderService.setClass(this, NewOrderService.class);
            newOrderService.putExtra("cmd", NewOrderService.CMD_STOP_TIP_USER);
            startService(newOrderService);
        }
    }

    public ComponentName getTopActivity() {

        ActivityManager am = (ActivityManager) getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Since Android 5.0 this only reports the caller's own tasks, and is empty when none runs.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

        // Null when the list is null or empty, which doHandleUiShowByState treats as an unknown
        // top task.
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty())
            return (runningTaskInfos.get(0).topActivity);
        else
            return null;
    }

    /**
     * Starts the state polling service.
     * @param context
     */
    public void startStatePolling(Context context, boolean fromPush){

        Intent intent = new Intent();
        intent.setClass(context, QueryStateService.class);
        // Tells QueryStateService whether polling was started by a push.
        intent.putExtra("frompush", fromPush);
        context.startService(intent);
    }

    /**
     * Starts the driver location upload service.
     * @param context
     */
    public void startUpDriverLoc(Context context){

        Intent intent = new Intent();
        intent.setClass(context, LocUploadService.class);
        context.startService(intent);
    }

    /**
     * Starts the driver location upload service if it is not running yet.
     * @param context
     */
    public void tryStartUpDriverLoc(Context context){

        // Matches on the fully qualified class name of LocUploadService.
        boolean isRunning = this.isServiceWork(context, "com.peltevo.carpool.driver.service.LocUploadService");
        if (!isRunning) {
            startUpDriverLoc(context);
        }
    }

    public boolean isServiceWork(Context mContext, String serviceName) {

        boolean isWork = false;

        ActivityManager myAM = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Inspects at most 40 running services; a match beyond that count is reported as not
        // running.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);

        // An empty list gives false.
        if (myList.size() > 0) {
            for (int i = 0; i < myList.size(); i++) {
                String mName = myList.get(i).service.getClassName().toString();
                if (mName.equals(serviceName)) {
                    isWork = true;
                    break;
                }
            }
        }
        else {
            isWork = false;
        }
        return isWork;
    }

    public boolean isOrderTakingState() {

        return (getInstance().getDriverState() == 3);
    }


    private UpdateVersionBean mUpdateBean;
    public void setUpdateVersionBean(UpdateVersionBean bean) {

        mUpdateBean = bean;
    }

    public UpdateVersionBean getUpdateVersionBean() {

        return mUpdateBean;
    }

    public boolean hasVersionUpdate() {

        // An update counts as available only when a bean is set and its isnew field is exactly the
        // string "1".
        return (mUpdateBean != null) && ("1".equals(mUpdateBean.isnew));
    }

    public void addTts(Context context, TtsItemBean bean) {

        // Null beans are ignored; otherwise the bean travels to TtsService as the "tts" extra.
        if (bean == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, TtsService.class);
        intent.putExtra("tts", bean);
        context.startService(intent);
    }

    public void addTtsList(Context context, ArrayList<MsgBean.MsgItemBean> data) {

        // Null or empty lists send nothing.
        if (data == null || data.size() == 0) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, TtsService.class);
        intent.putExtra("ttses", data);
        context.startService(intent);
    }

    public void pauseTts(Context context) {

        Intent intent = new Intent();
        intent.setClass(context, TtsService.class);
        // Pause, resume and request-message commands each go to TtsService as their own extra key
        // ("pause", "resume", "reqmsg") with the value 0.
        intent.putExtra("pause", 0);
        context.startService(intent);
    }

    public void resumeTts(Context context) {

        Intent intent = new Intent();
        intent.setClass(context, TtsService.class);
        intent.putExtra("resume", 0);
        context.startService(intent);
    }

    public void requestPushedMessage(Context context) {

        Intent intent = new Intent();
        intent.setClass(context, TtsService.class);
        intent.putExtra("reqmsg", 0);
        context.startService(intent);
    }

    /**
     * Read and cleared by BaseActivity.onResume, which then hands the current driver state to
     * onStatePushed.
     */
    private boolean mOrderStateChanged = false;

    public void setOrderStateChanged(boolean changed){

        mOrderStateChanged = changed;
    }

    public boolean isOrderStateChanged(){

        return mOrderStateChanged;
    }

    private static final String ENABLED_ACCESSIBILITY_SERVICES =
            "enabled_accessibility_services";

    private static final String ENABLED_NOTIFICATION_LISTENERS =
            "enabled_notification_listeners";

    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS =
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    public boolean isNotifyServiceEnabled(Context context) {

        // True when either kind of access is granted to this package.
        return isNotificationListenerServiceEnabled(context) || isAccessibilityServiceEnabled(context);
    }

    //--------------------NotificationListenerService---------------
    /**
     * Is Notification Listener Service enabled.
     *
     * @param context
     *            the context.
     * @return ture if enabled.
     */
    public boolean isNotificationListenerServiceEnabled(Context context) {
        // The setting is a colon-separated list of flattened component names. Any entry whose
        // package is PACKAGE_NAME counts as enabled, entries that don't parse are skipped, and a
        // null or empty setting gives false.
        String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(PACKAGE_NAME, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    //--------------------NotificationListenerService---------------

    //--------------------AccessibilityService---------------
    /**
     * Is Accessibility Service enabled.
     *
     * @param context
     *            the context.
     * @return ture if enabled.
     */
    public boolean isAccessibilityServiceEnabled(Context context) {
        // Same scan as the notification listener check, over the enabled accessibility services
        // list.
        String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(PACKAGE_NAME, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    //--------------------AccessibilityService---------------

    /**
     * Show a settings UI where users can enable / disable notification
     * listeners for the calling package.
     *
     * @param context
     *            the context.
     */
    public void openNotificationListenerService(Context context) {
        // Starts the activity by the action string held in ACTION_NOTIFICATION_LISTENER_SETTINGS.
        context.startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    /**
     * Show a settings UI where users can enable / disable accessibility
     * services.
     *
     * @param context
     *            the context.
     */
    public void openAccessibilityService(Context context) {
        context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /**
     * Open the notification listener settings on android 4.4 (KITKAT) and over,
     * the accessibility settings otherwise.
     *
     * @param context
     *            the context.
     */
    public void openNotificationAccess(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            openNotificationListenerService(context);
        else
            openAccessibilityService(context);
    }
}
