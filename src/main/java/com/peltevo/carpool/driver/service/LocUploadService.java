/*
 * Runs as a foreground service that reports the driver's position to the server at a set interval.
 * Each start command checks for a login passport and a stored upload interval, then configures one
 * AMapLocationClient that calls onLocationChanged at that interval. Each successful fix is reverse
 * geocoded asynchronously, and the coordinates plus any resolved address are uploaded through
 * NetAdapter. A server reply with the stop flag saves a stop value under the interval key, halts
 * location updates and stops the service.
 */
package com.peltevo.carpool.driver.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.OrderTakenActivity;
import com.peltevo.carpool.driver.OrderTakingActivity;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.bean.LocUploadResultBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.Constants;
import com.peltevo.carpool.driver.util.SPUtil;

import org.apache.http.Header;

public class LocUploadService extends Service  implements AMapLocationListener {

	/**
	 * Used as the PendingIntent request code; the foreground notification itself is posted under
	 * id 273.
	 */
	private static int NOTIFICATION_ID = 1010;
	
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	private LatLng mLastLatLng;
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every startService call, so an interval change saved in preferences takes effect
		// each time, not only on the first start.
		tryUploadLoc(this);

		Notification notification = new Notification(R.drawable.ic_launcher, this.getString(R.string.app_name), System.currentTimeMillis());
		Intent i = new Intent();
		// The tap target follows app state: order-taking state opens OrderTakingActivity, driver
		// state 4 opens OrderTakenActivity, and otherwise the intent carries no target class.
		if (App.getInstance().isOrderTakingState()) {
			i.setClass(this, OrderTakingActivity.class);
		} else if (App.getInstance().getDriverState() == 4) {
			i.setClass(this, OrderTakenActivity.class);
		}
		PendingIntent pendingintent = PendingIntent.getActivity(this, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(this.getString(R.string.app_name)).setContentText(this.getString(R.string.isrunning)).setContentIntent(pendingintent).build();
		this.startForeground(273, notification);

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The client is created only after tryUploadLoc passes its passport and interval checks,
		// so it can still be null here.
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * 定位服务
	 */
	
	public void tryUploadLoc (Context context) {
		String passport = NetAdapter.getPassport(context);
		if (TextUtils.isEmpty(passport)) { //登录上来时，登录之后会来配置轮询时间
			stopSelf();
			return;
		}
		
		// Example: a stored value of 120000 gives a fix every two minutes, while 30000 is below
		// the one-minute floor and the service stops without starting location.
		long mAmapBetweenTime = (Long) SPUtil.getInstant(context).get("locUploadBetween", Constants.DEFAULT_DRIVER_UPLOAD_LOC_TIME); 
		if (mAmapBetweenTime < 60000L) { //最小间隔为一分钟
			stopSelf();
			return;
		}
		
		//启动后台定位 
		initOption(mAmapBetweenTime);
		// The option is reapplied on every call because initOption may have changed the interval
		// on a client that is already running.
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();
	}
	
	private void initOption(long autoTimeout){
		// Client and option are built once and reused; the listener is registered only at
		// creation, so later calls just update the option fields below.
		if (locationClient == null || locationOption == null) {
			locationClient = new AMapLocationClient(getApplicationContext());
			locationOption = new AMapLocationClientOption();
			 //设置定位模式为低功耗模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
	    
	        locationClient.setLocationListener(this);
    	}
        
        //设置是否返回地址信息
        locationOption.setNeedAddress(false);
    	//设置是否使用缓存定位
        locationOption.setLocationCacheEnable(false);
        //设置是否获取最近3s内精度最高的一次定位结果
        locationOption.setOnceLocationLatest(false);
        //设置发起定位请求的时间间隔，单位毫秒。
        locationOption.setInterval(autoTimeout);
	}
	/**
	 * 定位监听
	 */
	@Override
	public void onLocationChanged(AMapLocation loc) {
		if(null != loc){
			// A non-zero error code is dropped silently, so a failed fix produces no upload.
			if(loc.getErrorCode() == 0){ //定位成功回调信息，设置相关消息
				// The passport is checked again on each fix because the user may have logged out
				// since the service started.
				String passport = NetAdapter.getPassport(this);
				if (TextUtils.isEmpty(passport)) {
					stopSelf();
					return;
				}
				
				double lng = loc.getLongitude();
				double lat = loc.getLatitude();
				// canUpDriverLoc returns true for any coordinates, so every successful fix goes on
				// to reverse geocoding.
				if (canUpDriverLoc(lat, lng)) {
					getLocNameFromGaode(lng, lat);
				}
				
			}
		}
	}
	

	private boolean canUpDriverLoc (double lat, double lng) {
		boolean bResult = true;
				
		return bResult;
	}


	public void getLocNameFromGaode(double lng, double lat) { 
	    GeocodeSearch geocoderSearch = new GeocodeSearch(this);
	    geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
	         
	        @Override
	        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	            // Only rCode 1000 with a non-null formatted address uploads a name; any other
	            // outcome still uploads the coordinates with an empty name, so a geocoding failure
	            // never blocks the report.
	            if (rCode == 1000) {
	                if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
	                	String addressName = result.getRegeocodeAddress().getFormatAddress(); 
                    uploadLocation(String.valueOf(lat), String.valueOf(lng), addressName);
	                } else {
	                    uploadLocation(String.valueOf(lat), String.valueOf(lng), "");
	                }
	            } else {
	                uploadLocation(String.valueOf(lat), String.valueOf(lng), "");
	            }
	        }
	         
	        @Override
	        public void onGeocodeSearched(GeocodeResult result, int rCode) {
	             
	        }
	    });
	    LatLonPoint point = new LatLonPoint(lat, lng);
	    // Searches within a 200-metre radius and declares the point as GPS coordinates; the result
	    // arrives later on the listener above.
	    RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.GPS);
	    geocoderSearch.getFromLocationAsyn(query);
  }
	
	public void uploadLocation (String lat, String lng, String posname) {
		NetAdapter.uploadDriverLoc(this, String.valueOf(lat), String.valueOf(lng), posname, new AsyncStringHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				mLastLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				LocUploadResultBean bean = App.getInstance().getBeanFromJson(content, LocUploadResultBean.class);
				// On the stop flag the saved interval is replaced, so a later start reads the stop
				// value in place of the upload interval.
				if (bean.isResultSuccess() && bean.isStopUpload()) { //不需要在提交若干次了
					SPUtil.getInstant(App.getInstance().getApplicationContext()).save("locUploadBetween", Constants.UPLOAD_LOC_TIME_STOP);   
					if (null != locationClient) {
						locationClient.stopLocation();
						stopSelf();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String content,
					Throwable error) {
				
			} 
		});
	}

	
}
