/*
 * Shows the driver's accepted passenger orders as a list above a map, and runs the pickup flow
 * through server calls. Each load goes through getOrderInfo. Its success and failure callbacks
 * both feed convertBean, which parses the reply into mBean; the top list, the center button, the
 * map markers and the empty view all read that bean. The driver state held by App decides whether
 * the OrderTakingFrag overlay is shown and what the center button offers; while that overlay is
 * visible, the per-passenger and center-button actions do nothing. Passenger actions post to the
 * server and then either reload everything or patch the status in mBean in place.
 */
package com.peltevo.carpool.driver;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.bean.OrderInfoBean.OrderPassengerInfoBean;
import com.peltevo.carpool.driver.bean.UpdateVersionBean;
import com.peltevo.carpool.driver.frag.OrderTakingFrag;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.util.SPUtil;
import com.peltevo.carpool.driver.util.UpdateUtil;
import com.peltevo.carpool.driver.view.CenterAnimButton;
import com.peltevo.carpool.driver.view.OrderTokenTopView;
import com.peltevo.carpool.driver.view.TitleView;

import java.lang.reflect.Field;

import org.apache.http.Header;

/**
 * Acts as its own listener for clicks, pull-to-refresh, top-list events, the map's location
 * source, location fixes, info windows, marker clicks and the center button, so every callback
 * below reads and writes the same fields.
 */
public class OrderTakenActivity extends ActivityMapBase implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        OrderTokenTopView.OnTopViewChangeListener, LocationSource,
        AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
        CenterAnimButton.CenterBtnClickListener {
    /**
     * Obtained once in initMapLocate; markPassengersOnMap checks it for null, so a load reply that
     * arrives before the map is set up simply places no markers.
     */
    private AMap aMap;
    /**
     * Set by activate and cleared by deactivate; location fixes reach the map only while this is
     * non-null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Created lazily in activate, then stopped, destroyed and set to null in deactivate, so each
     * pause and reactivation builds a fresh client.
     */
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    private View mRoot;
    private TitleView mTitleView;
    private View order_taking_root;
    private OrderTokenTopView mOrderTokenTopView;
    private View btn_center_root;
    private CenterAnimButton btn_center;
    private TextView btn_center_text;

    private View mEmptyTips;
    private TextView mEmptyTipImg;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Screen height minus the status bar, computed once in onTopViewChanged and used as the budget
     * that is split between the list and the map.
     */
    int mRootHeight;
    /**
     * Title bar height in pixels, read once from resources in onTopViewChanged; it is subtracted
     * from the root height when sizing the map.
     */
    int mTitleHeight;

    /**
     * Latest parsed order reply. It is replaced on each load and also changed in place by
     * passenger status and pay-status updates, so the list is handed this same object again after
     * each change.
     */
    private OrderInfoBean mBean;
    /**
     * Read from the "fromType" intent extra in onCreate, defaulting to 1 when the extra is absent.
     */
    private int mFromType = 1;

    /**
     * Delay in milliseconds before the handler's scheduled MSG_REQUEST_DATA load.
     */
    private static final long FIRST_INIT_DELAY = 50;
    private static final int MSG_REQUEST_DATA = 1;

    /**
     * Created as an activity field on the main thread, so its messages run there and may touch
     * views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_REQUEST_DATA:
                // The spinner is started here because requestData only controls the wait dialog,
                // not the swipe animation.
                mSwipeRefreshLayout.setRefreshing(true);
                requestData(true);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_taken);
        mFromType = getIntent().getIntExtra("fromType", 1);

        mRoot = findViewById(R.id.activity_root);
        initViews(mRoot);
        mMapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before initMapLocate calls getMap
        // on it.
        mMapView.onCreate(savedInstanceState);
        initMapLocate();
        enableBackConfirm(true);
    }

    /**
     * Set once the map height has been assigned; after that onTopViewChanged resizes the map only
     * when the top view reports a content size change.
     */
    private boolean mIsMapInited = false;

    /**
     * Binds the title, overlay root, top list, empty view, swipe layout and center button, wires
     * their listeners, and starts loading. Loading starts both at once, at the end of this method,
     * and again through the handler 50 ms later with the spinner on.
     */
    protected void initViews(View root) {
        mTitleView = (TitleView) root.findViewById(R.id.title_view);
        mTitleView.setTitle(R.string.app_name);
        mTitleView.setTitleRightOnClickListener(this);

        order_taking_root = root.findViewById(R.id.order_taking_root);

        mOrderTokenTopView = (OrderTokenTopView) root
                .findViewById(R.id.top_view);
        mOrderTokenTopView.setOnTopViewChangeListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) root
                .findViewById(R.id.swipe_refresh_widget);
        mEmptyTips = root.findViewById(R.id.empty_propt);
        mEmptyTipImg = (TextView) root.findViewById(R.id.empty_propt_img);

        // Tapping the empty view retries the load with the spinner when the network is up, and
        // only toasts otherwise, so no request is sent without a connection.
        mEmptyTips.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (CPDUtil.isNetworkConnected(mTitleView.getContext())) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    requestData(true);
                } else {
                    CPDUtil.toastUser(mTitleView.getContext(),
                            R.string.network_not_connection);
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) root
                .findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refrsh_color1,
                R.color.swipe_refrsh_color2, R.color.swipe_refrsh_color3,
                R.color.swipe_refrsh_color4);
        // Queues the handler's load after FIRST_INIT_DELAY; the message path also turns on the
        // swipe spinner before requesting.
        mHandler.sendEmptyMessageDelayed(MSG_REQUEST_DATA, FIRST_INIT_DELAY);

        btn_center_root = root.findViewById(R.id.btn_center_root);
        btn_center = (CenterAnimButton) root.findViewById(R.id.btn_center);
        btn_center_text = (TextView) root.findViewById(R.id.btn_center_text);

        // The center button reports taps to onCenterBtnClicked below.
        btn_center.setCenterBtnClickListener(this);

        requestData(true);
    }

    /**
     * Hides the list and chooses the empty image by cause. No network is checked first, then a
     * successful reply with no passengers, and otherwise a failed reply. For example, with the
     * network up and a reply whose result flag is false, the error image is shown.
     */
    public void showEmpty() {
        mOrderTokenTopView.setVisibility(View.GONE);
        if (!CPDUtil.isNetworkConnected(mTitleView.getContext())) {
            mEmptyTipImg
                    .setBackgroundResource(R.drawable.loadwebview_error_no_net_bg);
        } else if (isDataGotSucc()) {
            mEmptyTipImg
                    .setBackgroundResource(R.drawable.loadwebview_no_data_tv_bg);
        } else {
            mEmptyTipImg
                    .setBackgroundResource(R.drawable.loadwebview_error_tv_bg);
        }
        mEmptyTips.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the list and removes the empty view; convertBean calls this before checkShowEmpty
     * so the empty view only remains when there are still no passengers.
     */
    public void hideEmpty() {
        mOrderTokenTopView.setVisibility(View.VISIBLE);
        mEmptyTips.setVisibility(View.GONE);
    }

    /**
     * 请求已接订单数据。
     * 
     * @param showloading
     */
    protected void requestData(final boolean showloading) {
        getOrderInfo();
        hideEmpty();
        if (showloading) {
            WaitingTask.showWait(mTitleView.getContext());
        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture has already started the spinner; without a network no reply will come
        // to stop it, so it is stopped in the else branch.
        if (CPDUtil.isNetworkConnected(mTitleView.getContext())) {
            reloadData();
        } else {
            CPDUtil.toastUser(mTitleView.getContext(),
                    R.string.network_not_connection);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Clears the top list before requesting, so rows from the previous reply are not shown while
     * the new one loads.
     */
    public void reloadData() {
        if (mOrderTokenTopView != null) {
            mOrderTokenTopView.clearData();
        }
        this.requestData(true);
    }

    /**
     * 从外部调用刷新，能够启动刷新动画。
     */
    public void reloadWithUi() {
        // Unlike onRefresh, there is no swipe gesture behind this call, so the spinner is started
        // here before reloading.
        if (mTitleView.getContext() != null) {
            if (CPDUtil.isNetworkConnected(mTitleView.getContext())) {
                mSwipeRefreshLayout.setRefreshing(true);
                this.reloadData();
            } else {
                CPDUtil.toastUser(mTitleView.getContext(),
                        R.string.network_not_connection);
            }
        }
    }

    /**
     * Both callbacks go to convertBean. On failure the error body is parsed as well, so the bean's
     * result flag and tip decide what the user sees.
     */
    private void getOrderInfo() {
        NetAdapter.getTokenOrderInfo(mTitleView.getContext(),
                new AsyncStringHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content) {
                        convertBean(content);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String content, Throwable error) {
                        convertBean(content);
                    }
                });
    }

    /**
     * Overlay fragment; replaced by a new instance on every showOrderTakingFrag call and told to
     * reload by onStatePushed while its root is visible.
     */
    private OrderTakingFrag order_taking_frag;

    /**
     * A new fragment replaces any previous one in the container on each call.
     * commitAllowingStateLoss lets this run from network and push callbacks even after the
     * activity has saved its state.
     */
    private void showOrderTakingFrag() {
        order_taking_frag = new OrderTakingFrag();
        order_taking_frag.setType(OrderTakingFrag.TYPE_IN_ORDER_TOKEN);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.order_taking_frag, order_taking_frag)
                .commitAllowingStateLoss();
        order_taking_root.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the container and leaves the fragment attached. The visibility of this root is
     * what the passenger actions and the center button test before doing anything.
     */
    public void hideOrderTakingFrag() {
        order_taking_root.setVisibility(View.GONE);
    }

    /**
     * Applies a load reply to every part of the screen in a fixed order: title, list, loading
     * indicators, center button, empty view, map markers, then the overlay for driver state 4.
     */
    protected void convertBean(String json) {
        // The parsed bean replaces mBean before any view reads it, so each step below sees the new
        // reply.
        mBean = App.getInstance().getBeanFromJson(json, OrderInfoBean.class);
        if (mBean.isResultSuccess()) {
            // The title's right text, which onClick uses to call the service number, appears only
            // when the reply carries one.
            if (TextUtils.isEmpty(mBean.kfnumber)) {
                mTitleView.setTitleRightText(null);
            } else {
                mTitleView.setTitleRightText(getString(R.string.call_kefu));
            }

        } else {
            CPDUtil.toastUser(mTitleView.getContext(),
                    mBean.getShowTip(mTitleView.getContext()));
        }
        // The bean is handed to the list even when the result flag is false, so the list always
        // reflects the latest reply.
        mOrderTokenTopView.setOrderInfoBean(mBean);
        // Both loading indicators are cleared however the load ended, since this is the only place
        // a load reply lands.
        WaitingTask.closeDialog();
        mSwipeRefreshLayout.setRefreshing(false);
        updateBtnGoState();
        // hideEmpty followed by checkShowEmpty resets the empty view and shows it again only when
        // there are no passengers.
        hideEmpty();
        checkShowEmpty();
        markPassengersOnMap();

        // Driver state 4 switches the screen to the order-taking overlay; any other state hides
        // it.
        if (App.getInstance().getDriverState() == 4) {
            showOrderTakingFrag();
        } else {
            hideOrderTakingFrag();
        }
    }

    /**
     * Maps App's driver state to the center button. State 4 hides it; below 6 shows the first
     * label, enabled; 6 shows the second label, enabled only if some passenger's status is above
     * 3; 7 or more hides it. The state 4 test comes before the below-6 test. For example, state 6
     * with passenger statuses 2 and 4 enables the button because of the 4.
     */
    public void updateBtnGoState() {
        int state = App.getInstance().getDriverState();
        if (state == 4) {
            btn_center_root.setVisibility(View.GONE);
        } else if (state < 6) {
            btn_center_root.setVisibility(View.VISIBLE);
            btn_center_text.setText(R.string.woyaochufa);
            btn_center.setEnabled(true);
        } else if (state < 7) {
            btn_center_root.setVisibility(View.VISIBLE);
            btn_center_text.setText(R.string.kaishilvcheng);

            boolean haveToken = false;
            if (mBean != null && mBean.takenorder != null
                    && mBean.takenorder.size() > 0) {
                for (OrderPassengerInfoBean p : mBean.takenorder) {
                    if (p.status > 3) {
                        haveToken = true;
                        break;
                    }
                }
            }
            btn_center.setEnabled(haveToken);
        } else {// state >= 7
            btn_center_root.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the empty view when there is no bean, no passenger list, or an empty one.
     */
    protected void checkShowEmpty() {
        if (mBean == null || mBean.takenorder == null
                || mBean.takenorder.size() == 0) {
            showEmpty();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and destroys the location client on every pause through deactivate, so location
        // only runs while the map activates it again.
        deactivate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a location client that is still live at destroy time; after onPause it has
        // already been set to null.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * Reports the parsed reply's result flag; mBean must be set before this is called.
     */
    protected boolean isDataGotSucc() {
        return mBean.isResultSuccess();
    }

    /** 点击事件 */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_right: {
            // Calls the service number from the last reply, or toasts when no reply or no number
            // is present.
            if (mBean != null && !TextUtils.isEmpty(mBean.kfnumber)) {
                App.getInstance().callPhone(OrderTakenActivity.this,
                        mBean.kfnumber);
            } else {
                CPDUtil.toastUser(v.getContext(), R.string.kf_num_empty);
            }
            break;
        }
        case R.id.btn_close: {
            // Closes the window of the marker stored on the close button's tag.
            if (v.getTag() != null) {
                Marker marker = (Marker) v.getTag();
                marker.hideInfoWindow();
            }

            break;
        }
        case R.id.navi: {
            // Navigates to the passenger whose bean is stored on the avatar's tag, or toasts when
            // that passenger has no location.
            if (v.getTag() != null) {
                OrderPassengerInfoBean bean = (OrderPassengerInfoBean) v
                        .getTag();
                LatLng l = bean.getLatlng();
                if (l != null) {
                    startNavi(l.latitude, l.longitude);
                } else {
                    CPDUtil.toastUser(this, R.string.get_psg_loc_failed);
                }

            }
            break;
        }
        }
    }

    private void initMapLocate() {
        // Gets the map only once, so the listeners in setUpMap are registered a single time.
        if (aMap == null) {
            aMap = mMapView.getMap();
            setUpMap();
        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

        // Passenger windows come from getInfoWindow below.
        aMap.setInfoWindowAdapter(this);
        // 设置定位的类型为定位模式 ，可以由定位、跟随或地图根据面向方向旋转几种
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // Marker clicks go to onMarkerClick, which keeps the default behaviour.
        aMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are forwarded only while the map is listening and only when the error code is 0;
        // any other fix is not passed to the map.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": "
                        + amapLocation.getErrorInfo();
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is kept on every call, but the client is built and started only when none
        // exists, so repeated activation never starts a second client.
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mlocationClient.setLocationListener(this);
            // 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Clearing the listener first stops onLocationChanged from forwarding any late fix;
        // setting the client to null afterwards lets activate build a fresh one.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Clears every marker and adds one per passenger that has a location, with the passenger's
     * list index as the marker title; getInfoWindow parses that title back to find the passenger.
     * For example, the third passenger gets the title "2", and a passenger without a location gets
     * no marker but does not shift the indexes of later ones.
     */
    private void markPassengersOnMap() {
        if (aMap != null) {
            aMap.clear();
            if (mBean != null && mBean.takenorder != null
                    && mBean.takenorder.size() != 0) {
                for (int i = 0, size = mBean.takenorder.size(); i < size; i++) {
                    OrderPassengerInfoBean bean = mBean.takenorder.get(i);
                    LatLng l = bean.getLatlng();
                    if (l != null) {
                        aMap.addMarker(new MarkerOptions()
                                .position(l).title(String.valueOf(i))
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.passenger_loc)));
                    }
                }
            }
        }
    }

    @Override
    protected void onStatePushed(int state) {
        if (state == 4) {
            if (order_taking_root.getVisibility() == View.VISIBLE
                    && order_taking_frag != null) {
                order_taking_frag.notifyShouldReloadData();
            } else {
                showOrderTakingFrag();
            }
        }
        reloadWithUi();
        updateBtnGoState();

    }

    /**
     * Sets the status of every passenger whose order id matches, not only the first, and refreshes
     * the list only if at least one matched; a passenger with a null order id never matches.
     */
    private void updatePassengerState(String orderid, int state) {
        boolean bChanged = false;
        if (mBean != null && mBean.takenorder != null
                && mBean.takenorder.size() > 0) {
            for (OrderPassengerInfoBean bean : mBean.takenorder) {
                if (bean.orderid != null && bean.orderid.equals(orderid)) {
                    bChanged = true;
                    bean.status = state;
                }
            }
        }

        if (bChanged && mOrderTokenTopView != null) {
            mOrderTokenTopView.setOrderInfoBean(mBean);
        }
    }

    /**
     * Builds a navigation deep link to the given coordinates, restricted to one navigation app
     * package, and on ActivityNotFoundException offers to open that app's store page. The
     * coordinates go into the URL using Java's default text form for doubles.
     */
    public void startNavi(double destLat, double destLng) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String url = "androidamap://navi?sourceApplication="
                + App.getInstance().getPackageName()
                + "&poiname=destination&lat=" + destLat + "&lon=" + destLng
                + "&dev=1&style=2";
        intent.setData(Uri.parse(url));
        // Limiting the intent to this package means it fails when that app is not installed, which
        // sets success to false and leads to the download dialog.
        intent.setPackage("com.autonavi.minimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean success = true;
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            success = false;
        }

        if (!success) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.navi_reqiire_gaode)
                    .setPositiveButton(R.string.download,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startDetailInPlay(OrderTakenActivity.this,
                                            "com.autonavi.minimap");

                                }
                            })
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Shows the upgrade dialog only when App reports an update and the stored bean exists,
     * succeeded, and has isnew equal to "1".
     */
    private void showUpdateIfNeed() {
        if (App.getInstance().hasVersionUpdate()) {
            UpdateVersionBean bean = App.getInstance().getUpdateVersionBean();
            if (bean != null && bean.isResultSuccess()
                    && "1".equals(bean.isnew)) {
                UpdateUtil.getInstance(this).showUpgradeDialog(this, bean);
            }
        }
    }

    /**
     * Tries a market details link for the package first. If no app can handle it, it falls back to
     * a web page for the same package, and a failure there is ignored.
     */
    public void startDetailInPlay(Context context, String pName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + pName));
        boolean success = true;
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            success = false;
        }

        if (!success) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri
                    .parse("http://android.myapp.com/myapp/detail.htm?apkName="
                            + pName));
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onTopViewChanged(boolean isContentSizeChanged) {
        // The root height is computed once. The status bar height is read from the internal
        // dimension by reflection, and any failure there leaves it at 0.
        if (mRootHeight <= 0) {
            int statusBarHeight = 0;

            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
            }

            // If reflection gave nothing, the larger of the window's visible top and the content
            // view's top is taken as the status bar height.
            if (statusBarHeight <= 0) {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                // 获取状态栏高度
                int contentTop2 = getWindow()
                        .findViewById(android.R.id.content).getTop();

                statusBarHeight = Math.max(contentTop2, rect.top);
            }

            mRootHeight = App.getInstance().mScreenHeight - statusBarHeight;
        }
        if (mTitleHeight <= 0) {
            mTitleHeight = getResources().getDimensionPixelSize(R.dimen.title_height);
        }
        // Passing 0 for both specs means unspecified, so the view reports its full content height
        // instead of a height limited by its parent.
        mOrderTokenTopView.measure(0, 0);
        ViewGroup.LayoutParams params = mSwipeRefreshLayout.getLayoutParams();
        params.height = mOrderTokenTopView.getMeasuredHeight();
        if (params.height > mRootHeight / 2) {
            params.height = mRootHeight / 2;
        }
        int topHeight = params.height;
        mSwipeRefreshLayout.setLayoutParams(params);
        // The map is sized on the first call and afterwards only when the list content size
        // changed, so repeated calls with the same content leave the map alone.
        if (!mIsMapInited || isContentSizeChanged) {
            params = mMapView.getLayoutParams();
            params.height = mRootHeight - mTitleHeight - topHeight;
            mMapView.setLayoutParams(params);
            mIsMapInited = true;
        }
    }

    @Override
    public void onBtnCallClicked(OrderPassengerInfoBean bean,
            OrderInfoBean orderBean) {
        App.getInstance().callPhone(this, bean.phone);
        int called = (Integer) SPUtil.getInstant(this).get(
                "callcount" + bean.orderid, 0);
        called += 1;
        SPUtil.getInstant(this).save("callcount" + bean.orderid, called);
        mOrderTokenTopView.notifyDataSetChanged();

    }

    @Override
    public void onBtnNaviClicked(OrderPassengerInfoBean bean,
            OrderInfoBean orderBean) {
        if (order_taking_root.getVisibility() != View.VISIBLE) {
            LatLng l = bean.getLatlng();
            if (l != null) {
                startNavi(l.latitude, l.longitude);
            } else {
                CPDUtil.toastUser(this, R.string.get_psg_loc_failed);
            }
        }
    }

    @Override
    public void onBtnActionClicked(final OrderPassengerInfoBean bean,
            final OrderInfoBean orderBean) {
        if (order_taking_root.getVisibility() != View.VISIBLE) {
            switch (bean.status) {
            case 4: {
                WaitingTask.showWait(this);
                // Asks the server for this order's current pay status before allowing arrival, so
                // a payment made after the last list load is noticed.
                NetAdapter.getPayStatus(this, bean.orderid, orderBean.udlid,
                        new AsyncStringHandler() {

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, String content) {
                                WaitingTask.closeDialog();
                                OrderPayStatusBean payBean = App.getInstance()
                                        .getBeanFromJson(content,
                                                OrderPayStatusBean.class);
                                if (payBean.isResultSuccess()) {
                                    int oldStatus = bean.paystatus;
                                    // Arrival goes ahead through prepareArrive when the passenger
                                    // was already paid locally or the server still says unpaid.
                                    // Only a payment newly reported by the server takes the other
                                    // branch and shows the paid dialog first.
                                    if (bean.isPayed() || !payBean.isPayed()) {
                                        prepareArrive(bean, orderBean);
                                    } else {// not payed and new status is
                                            // payed..
                                        bean.paystatus = payBean.data;
                                        String msg = getString(
                                                R.string.arrive_psg_payed_msg,
                                                bean.getPayType(),
                                                ""
                                                        + CPDUtil
                                                                .fenToYuan(bean.rmb));
                                        new AlertDialog.Builder(
                                                OrderTakenActivity.this)
                                                .setMessage(msg)
                                                .setPositiveButton(
                                                        android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                doArrivePassenger(bean);
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        android.R.string.cancel,
                                                        null)
                                                .setCancelable(false).create()
                                                .show();
                                    }
                                    // Only the newly-paid branch changes paystatus, so only that
                                    // branch patches the matching entry in mBean and redraws the
                                    // list.
                                    if (bean.paystatus != oldStatus) {
                                        if (mBean != null
                                                && mBean.takenorder != null
                                                && mBean.takenorder.size() > 0) {
                                            for (OrderPassengerInfoBean b : mBean.takenorder) {
                                                if (b.orderid.equals(bean.orderid)) {
                                                    b.paystatus = payBean.data;
                                                    break;
                                                }
                                            }
                                            if (mOrderTokenTopView != null) {
                                                mOrderTokenTopView
                                                        .setOrderInfoBean(mBean);
                                            }
                                        }
                                    }

                                } else {
                                    CPDUtil.toastUser(OrderTakenActivity.this,
                                            payBean.getShowTip(OrderTakenActivity.this));
                                }

                            }

                            @Override
                            public void onFailure(int statusCode,
                                    Header[] headers, String content,
                                    Throwable error) {
                                WaitingTask.closeDialog();
                                CPDUtil.toastUser(OrderTakenActivity.this,
                                        R.string.retry_network_connect);
                            }
                        });

                break;
            }
            case 0:
            case 1:
            case 2:
            case 3: {
                doTakePassenger(bean);

                break;
            }
            }
        }
    }

    private void prepareArrive(final OrderPassengerInfoBean bean,
            final OrderInfoBean orderBean) {
        if (bean.isPayed()) {
            doArrivePassenger(bean);
        } else {
            String msg = getString(R.string.arrive_psg_not_pay_msg, ""
                    + CPDUtil.fenToYuan(bean.rmb));

            new AlertDialog.Builder(this).setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doArrivePassenger(bean);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).setCancelable(false)
                    .create().show();
        }
    }

    private void doTakePassenger(final OrderPassengerInfoBean bean) {
        // Requires mBean, since its udlid goes with the request. On success the whole list is
        // reloaded rather than patched, so the passenger's new status comes from the server.
        WaitingTask.showWait(this);
        NetAdapter.takePassenger(this, bean.orderid, mBean.udlid,
                new AsyncStringHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content) {
                        WaitingTask.closeDialog();
                        BaseBean baseBean = App.getInstance().getBeanFromJson(
                                content, BaseBean.class);
                        if (baseBean.isResultSuccess()) {
                            if (!TextUtils.isEmpty(baseBean.tip)) {
                                CPDUtil.toastUser(OrderTakenActivity.this, baseBean.tip);
                            }
                            reloadWithUi();
                        } else {
                            CPDUtil.toastUser(OrderTakenActivity.this,
                                    baseBean.getShowTip(OrderTakenActivity.this));
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String content, Throwable error) {
                        WaitingTask.closeDialog();
                        CPDUtil.toastUser(OrderTakenActivity.this, R.string.retry_network_connect);
                    }
                });
    }

    private void doArrivePassenger(final OrderPassengerInfoBean bean) {
        // On success the passenger's status is set to 5 locally instead of reloading, then every
        // passenger is checked for a status of 5 or more.
        WaitingTask.showWait(this);
        NetAdapter.passengerArrived(this, bean.orderid, mBean.udlid,
                new AsyncStringHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content) {
                        WaitingTask.closeDialog();
                        BaseBean baseBean = App.getInstance().getBeanFromJson(
                                content, BaseBean.class);
                        if (baseBean.isResultSuccess()) {
                            if (!TextUtils.isEmpty(baseBean.tip)) {
                                CPDUtil.toastUser(OrderTakenActivity.this, baseBean.tip);
                            }
                            updatePassengerState(bean.orderid, 5);
                            
                            // Stays false when mBean or its list is null; an empty list runs no
                            // loop and counts as all arrived.
                            boolean allPassArrived = false;
                            if (mBean != null && mBean.takenorder != null) {
                                allPassArrived = true;
                                for (OrderPassengerInfoBean p : mBean.takenorder) {
                                    if (p.status < 5) {
                                        allPassArrived = false;
                                    }
                                }
                            }
                            if (allPassArrived) {
                                new AlertDialog.Builder(
                                        OrderTakenActivity.this)
                                        .setMessage(R.string.all_passengers_arrived_tip)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                android.R.string.ok,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Removes the call counters of every passenger
                                                        // before leaving this screen.
                                                        if (mBean != null 
                                                                && mBean.takenorder != null
                                                                && mBean.takenorder.size()>0) {
                                                            for (OrderPassengerInfoBean passenger:mBean.takenorder) {
                                                                SPUtil.getInstant(OrderTakenActivity.this).remove("callcount"+passenger.orderid);
                                                            }
                                                        }
                                                        
                                                        Intent intent = new Intent();
                                                        intent.setClass(
                                                                OrderTakenActivity.this,
                                                                MainActivity.class);
                                                        // NEW_TASK together with CLEAR_TASK removes this
                                                        // activity and the rest of the task, so back does
                                                        // not return here.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);

                                                    }
                                                }).create().show();
                            }
                        } else {
                            CPDUtil.toastUser(OrderTakenActivity.this,
                                    baseBean.getShowTip(OrderTakenActivity.this));
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String content, Throwable error) {
                        WaitingTask.closeDialog();
                        CPDUtil.toastUser(OrderTakenActivity.this, R.string.retry_network_connect);
                    }
                });
    }

    @Override
    public View getInfoContents(Marker marker) {
        return new TextView(this);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View infoWindow = null;

        int index = -1;
        if (!TextUtils.isEmpty(marker.getTitle())) {
            try {
                index = Integer.parseInt(marker.getTitle());
            } catch (NumberFormatException ex) {
            }
        }

        if (index >= 0) {
            // Reads mBean's current list, so the index must still match the list the markers were
            // built from; markPassengersOnMap rebuilds all markers on each load to keep the two
            // aligned.
            OrderPassengerInfoBean bean = mBean.takenorder.get(index);
            infoWindow = getLayoutInflater().inflate(R.layout.map_info_window,
                    null);
            ImageView navi = (ImageView) infoWindow.findViewById(R.id.navi);
            TextView title = (TextView) infoWindow.findViewById(R.id.title);
            TextView snippet = (TextView) infoWindow.findViewById(R.id.snippet);
            View btn_close = infoWindow.findViewById(R.id.btn_close);
            btn_close.setTag(marker);
            btn_close.setOnClickListener(this);

            navi.setImageResource(R.drawable.img_touxiang);
            navi.setTag(bean);
            navi.setOnClickListener(this);

            title.setText(bean.getPassengerInfo());
            snippet.setText(bean.getShortInfo());
        }
        return infoWindow;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // 让Marker弹出infowindow信息框
        return false;
    }

    @Override
    public void onCenterBtnClicked(View v) {
        if (order_taking_root.getVisibility() != View.VISIBLE) {

            int state = App.getInstance().getDriverState();
            if (state < 6) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.start_pick_psg_msg)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        doStartPickPassenger();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false).create().show();
            } else if (state < 7) {

                new AlertDialog.Builder(this)
                        .setMessage(R.string.car_depart_msg)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        doCarDepart();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false).create().show();
            }

        }
    }

    /**
     * Sends the udlid from the last reply, so mBean must be set. On success the list reloads, and
     * convertBean then updates the center button from App's state.
     */
    private void doStartPickPassenger() {
        WaitingTask.showWait(this);
        NetAdapter.startPickPassenger(this, mBean.udlid,
                new AsyncStringHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content) {
                        WaitingTask.closeDialog();
                        BaseBean bean = App.getInstance().getBeanFromJson(
                                content, BaseBean.class);
                        if (bean.isResultSuccess()) {
                            if (!TextUtils.isEmpty(bean.tip)) {
                                CPDUtil.toastUser(OrderTakenActivity.this, bean.tip);
                            }
                            reloadWithUi();
                        } else {
                            CPDUtil.toastUser(OrderTakenActivity.this,
                                    bean.getShowTip(OrderTakenActivity.this));
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String content, Throwable error) {
                        WaitingTask.closeDialog();
                        CPDUtil.toastUser(OrderTakenActivity.this, R.string.retry_network_connect);
                    }
                });

    }

    private void doCarDepart() {
        // Refuses locally when the list has passengers but none has a status above 3, using the
        // same test that enables the button. A missing or empty list skips this check, and the
        // request is still sent.
        if (mBean != null && mBean.takenorder != null
                && mBean.takenorder.size() > 0) {
            boolean haveToken = false;
            for (OrderPassengerInfoBean p : mBean.takenorder) {
                if (p.status > 3) {
                    haveToken = true;
                    break;
                }
            }
            if (!haveToken) {
                // pop tip...

                CPDUtil.toastUser(OrderTakenActivity.this, R.string.no_passenger_token);
                return;
            }
        }
        // Only after the local check passes is the wait dialog shown and the departure sent.
        WaitingTask.showWait(this);
        NetAdapter.carDepart(this, mBean.udlid, new AsyncStringHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String content) {
                WaitingTask.closeDialog();
                BaseBean bean = App.getInstance().getBeanFromJson(content,
                        BaseBean.class);
                if (bean.isResultSuccess()) {
                    if (!TextUtils.isEmpty(bean.tip)) {
                        CPDUtil.toastUser(OrderTakenActivity.this, bean.tip);
                    }
                    reloadWithUi();
                } else {
                    CPDUtil.toastUser(OrderTakenActivity.this,
                            bean.getShowTip(OrderTakenActivity.this));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String content, Throwable error) {
                WaitingTask.closeDialog();
                CPDUtil.toastUser(OrderTakenActivity.this, R.string.retry_network_connect);
            }
        });

    }

    /**
     * Pay-status reply; data holds the raw code, and only the value 2 counts as paid.
     */
    public class OrderPayStatusBean extends BaseBean {

        private static final long serialVersionUID = 6498630775009225360L;

        public int data;

        public boolean isPayed() {
            return 2 == data;
        }

    }
}
