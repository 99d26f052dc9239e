/*
 * Static entry point for every server call of the driver app and holder of the logged-in user.
 * Each request method fills parameters, usually an "act" value for /driver/cpdriver.php, and posts
 * them through NetBase to a URL built by getApiPath. Results go to the caller's handler.
 * Credential calls use post_rsa_req with the whole map sent under "input". setUserBean switches
 * between login and logout, keeping the static user and passport in step with the cached file and
 * SPUtil preferences and starting or stopping the background work that depends on them.
 */
package com.peltevo.carpool.driver.net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.service.LocUploadService;
import com.peltevo.carpool.driver.service.QueryStateService;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.util.Constants;
import com.peltevo.carpool.driver.util.PushUtil;
import com.peltevo.carpool.driver.util.SPUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class NetAdapter extends NetBase {
	public static int DefaultPageSize = 20;

	//请求的接口都可以以此作为主url
	public static String getApiPath(Context context, String relativeUrl) {
		return "https://" + context.getString(R.string.domain)
				+ relativeUrl;
	}
	
	/**
	 * In-memory copy of the cached user. Null means getUserBean will reload it from the
	 * "CacheUserBean" file on its next call.
	 */
	private static UserBean mUserBean;
	/**
	 * Null until getPassport first reads preferences. Once set, even to "", it is served from
	 * memory and preferences are not read again.
	 */
	private static String mPassport;

	//保存当前的用户bean，并在保存到磁盘的时候会触发开取各色业务的操作
	public static void setUserBean(Context context, Context applicationCtx,
			UserBean userBean, boolean saveToDisk, String phone) {
		// The in-memory fields change on every call. The disk, preference and service steps below
		// run only when saveToDisk is true and context is non-null.
		mUserBean = userBean;
		mPassport = userBean == null ? "" : userBean.passport;
		if (saveToDisk && context != null) {
			if (userBean != null) {
				userBean.saveToFile(context, "CacheUserBean");
				SPUtil.getInstant(context).save("logout", false);
				SPUtil.getInstant(context).save("passport", userBean.passport);
				// The server gives intervals in seconds and they are stored in milliseconds. The
				// long literal makes the product a long, so pollingtime 30 is saved as 30000.
				SPUtil.getInstant(context).save("queryStateBetween",
						userBean.pollingtime * 1000l);
				SPUtil.getInstant(context).save("locUploadBetween",
						userBean.latlngtime * 1000l);				
				// An empty phone leaves the previously saved phone in place, which hasLogin also
				// checks.
				if (!TextUtils.isEmpty(phone)) {
					SPUtil.getInstant(context).save("phone", phone);
				}
				// State polling, location upload and push registration start only after the
				// passport and intervals have been written.
				App.getInstance().startStatePolling(context, false);				
				App.getInstance().startUpDriverLoc(context);
				PushUtil.getInstance().registPush();
			} else {
				// Logout overwrites the cache with a fresh UserBean rather than deleting it, and
				// sets the stop constants as intervals.
				new UserBean().saveToFile(context, "CacheUserBean");
				SPUtil.getInstant(context).save("logout", true);
				SPUtil.getInstant(context).save("passport", "");
				SPUtil.getInstant(context).save("phone", "");
				SPUtil.getInstant(context).save("queryStateBetween", Constants.POLLING_TIME_STOP);
				SPUtil.getInstant(context).save("locUploadBetween", Constants.UPLOAD_LOC_TIME_STOP);
				PushUtil.getInstance().unRegistPush();				
				// One Intent is retargeted with setClass to stop both services in turn.
				Intent serToStop = new Intent();
				serToStop.setClass(context, LocUploadService.class);
				context.stopService(serToStop);
				serToStop.setClass(context, QueryStateService.class);
				context.stopService(serToStop);
				App.getInstance().stopTipUserIfTipped();
			}
		}
	}

	//从全局变量或者从磁盘返回当前的用户bean
	public static UserBean getUserBean(Context context) {
		// Lazy load, so a bean cleared in memory by logout is read back from whatever the cache
		// file then holds.
		if (mUserBean == null) {
			mUserBean = (UserBean) UserBean.loadFromFile(context, "CacheUserBean");
		}
		return mUserBean;
	}

	//修改用户信息，主要是名字和图像
	public static void updateUserInfo(Context context, String name,
			String userHead) {
		// A null name or head leaves that field unchanged, while an empty string overwrites it.
		// Only the local cache is updated; nothing is sent to the server, and with no user nothing
		// happens.
		UserBean userBean = getUserBean(context);
		if (userBean != null) {
			if (name != null) {
				userBean.name = name;
			}
			if (userHead != null) {
				userBean.logo = userHead;
			}
			userBean.saveToFile(context, "CacheUserBean");
		}
	}

	//本app的登陆唯一凭证
	public static String getPassport(Context context) {
		if (mPassport == null) {
			// Reads the saved passport as a String; the returned value is never null.
			mPassport = SPUtil.getInstant(context).get("passport", "")
					.toString();
		}
		return mPassport == null ? "" : mPassport;
	}
	
	//是否已经登陆
	public static boolean hasLogin(Context context) {
		String phone = (String) SPUtil.getInstant(context).get(
				"phone", "");
		// Both must be non-empty. Logout clears both preferences, so it makes this false.
		return !TextUtils.isEmpty(getPassport(context))
				&& !TextUtils.isEmpty(phone);
	}

	//向服务器发送机型信息
	public static void login(Context context,
			AsyncHttpResponseHandler handler) {
		// Sends only device model and OS release as plain form fields, to the same endpoint as the
		// credential login below.
		RequestParams params = new RequestParams();
		params.add("model", Build.MODEL);
		params.add("os", Build.VERSION.RELEASE);
		post_req(context, getApiPath(context, "/driver/driverlogin.php"),
				params, handler);
	}

	//提交登陆
	public static void login(Context context, String phone, String password,
			String needCode, String code, AsyncHttpResponseHandler handler) {
		Map<String, String> params = new HashMap<>();
		params.put("account", phone);
		params.put("passwd", password);
		params.put("imei", CPDUtil.getDeviceId(context));
		params.put("needcode", needCode);
		params.put("code", code);
		params.put("model", Build.MODEL);
		params.put("os", Build.VERSION.RELEASE);
		params.put("version", "" + CPDUtil.getVersionName(context));
		// The map is not posted as form fields; post_rsa_req sends it under the single parameter
		// name "input".
		post_rsa_req(context,
				getApiPath(context, "/driver/driverlogin.php"), params, "input",
				handler);
	}

	//设置登陆密码（需验证码）
	public static void reg(Context context, String phone, String password,
			String code, String inviteCode, AsyncHttpResponseHandler handler) {
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("act", "changepwd");
		params.put("pwd", password);
		params.put("code", code);
		params.put("rfid", context.getString(R.string.rfid));
		// If no UGID is stored, a new random UUID is made for this request only; it is not saved
		// here, so each such call sends a different value.
		String ugid = SPUtil.getInstant(context).get("UGID", "").toString();
		if (ugid.equals("")) {
			ugid = UUID.randomUUID().toString();
		}
		params.put("ugid", ugid);
		params.put("imei", CPDUtil.getDeviceId(context));
		params.put("version", "" + CPDUtil.getVersionName(context));
		// Same endpoint and "changepwd" act as forgetPass, plus the rfid resource, ugid and imei.
		post_rsa_req(context,
				getApiPath(context, "/driver/driverreset.php"), params, "input",
				handler);
	}

	// 发送验证码
	public static void sendCode(Context context, String act, String phone,
			String reason, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", act);
		params.add("phone", phone);
		params.add("reason", reason);
		post_req(context, getApiPath(context, "/driver/ysms.php"), params,
				handler);
	}

	//忘记密码的处理，所需要新的密码和验证码
	public static void forgetPass(Context context, String phone,
			String pass, String code, AsyncHttpResponseHandler handler) {
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("act", "changepwd");
		params.put("pwd", pass);
		params.put("code", code);
		params.put("version", "" + CPDUtil.getVersionName(context));
		post_rsa_req(context,
				getApiPath(context, "/driver/driverreset.php"), params, "input",
				handler);
	}

	//获取订单历史
	public static void getTripHistories(Context context, int start,
			int length, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "gettriplist");
		// start and size are sent as decimal strings, for example start 20 and size 20 for the
		// second page of 20.
		params.add("start", String.valueOf(start));
		params.add("size", String.valueOf(length));
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//获取消息列表
	public static void getMsgList(Context context, int start, int length,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "msglist");
		params.add("start", String.valueOf(start));
		params.add("size", String.valueOf(length));
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//获取推送消息
	public static void getPushedMsgList(Context context,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "pmsglist");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//获取首页消息列表
	public static void getHomeMsgList(Context context, int start, int length,
			AsyncHttpResponseHandler handler) {
		// Builds exactly the same request as getMsgList.
		RequestParams params = new RequestParams();
		params.add("act", "msglist");
		params.add("start", String.valueOf(start));
		params.add("size", String.valueOf(length));
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//获取有效的订单
	public static void getValideOrderInfo(Context context,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "orderinfo");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//获取已接的订单，与获取有效订单相同
	public static void getTokenOrderInfo(Context context,
			AsyncHttpResponseHandler handler) {
		// Sends the same "orderinfo" request, so both callers get the same response.
		getValideOrderInfo(context, handler);
	}

	//获取当前的状态
	public static void getCurrentState(Context context,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "getdstate");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//上传其基本信息
	public static void uploadDriverBaseInfo(Context context, String passport,
			String carNum, String carOwn, String carExp, String drivername,
			String driverLicense, String driverExp, String carColor,
			String carModel, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "updbaseinfo");
		params.add("carnum", carNum);
		params.add("carowner", carOwn);
		params.add("cartime", carExp);
		params.add("dname", drivername);
		params.add("cardnum", driverLicense);
		params.add("dtime", driverExp);
		params.add("carcolor", carColor);
		params.add("carmodel", carModel);
		// Passport is sent as an explicit field here, as in the image upload calls and bindUser.
		params.add("passport", passport);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//上传其相关证件照
	public static void uploadDriverBaseImgs(Context context,
			String passport, Map<String, String> imgPath,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "setcarpic");
		params.add("passport", passport);
		try {
			// Each map entry becomes a multipart file part named by its key. RequestParams.put
			// throws FileNotFoundException for a missing file, and then nothing is posted.
			Iterator<String> iterator = imgPath.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				params.put(key, new File(imgPath.get(key)));
			}
			post_req(context, getApiPath(context, "/driver/upload.php"),
					params, handler);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The handler is called directly on the caller's thread with status 0 and no headers
			// or body, so AsyncStringHandler subclasses see a null response string.
			handler.onFailure(0, null, null, new Throwable("file not exist"));
		}
	}
	//上传其证件照片路径
	public static void uploadDriverBaseImgPath(Context context,String passport,String caridpic,String dpic,String upic,String carpic,AsyncHttpResponseHandler handler){
		// Sends the stored paths of images already uploaded, not the files themselves.
		RequestParams params = new RequestParams();
		params.add("act", "upcarpicpath");
		params.add("caridpic", caridpic);
		params.add("dpic", dpic);
		params.add("upic", upic);
		params.add("carpic", carpic);
		params.add("passport", passport);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}
	//获取其个人信息
	public static void getMyInfo(Context context,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "getmyinfo");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//上传头像
	public static void setuserhead(Context context, File file,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "setlogo");
		try {
			// Same missing-file handling as uploadDriverBaseImgs: no request, and an immediate
			// onFailure with status 0.
			params.put("logo", file);
			post_req(context, getApiPath(context, "/driver/upload.php"),
					params, handler);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, new Throwable("file not exist"));
		}
	}

	//上传位置（纬度，经度，具体信息）
	public static void uploadDriverLoc(Context context, String lat, String lng,
			String posName, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "updloc");
		params.add("lat", lat);
		params.add("lng", lng);
		// Coordinates are passed as strings already formatted by the caller.
		params.add("posname", posName);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//告知后台已接到乘客
	public static void takePassenger(Context context, String orderId, String tokenId,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "takepassenger");
		params.add("orderid", orderId);
		// The token id travels as "udlid", the same field that takeorder, carDepart and
		// startPickPassenger fill from their own order id argument.
		params.add("udlid", tokenId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//发出乘客已达目的地的消息
	public static void passengerArrived(Context context, String orderId, String tokenId,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "passengerarrived");
		params.add("orderid", orderId);
		params.add("udlid", tokenId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}
	
	//开始工作
	public static void startWork(Context context,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Start and end of work differ only in the act value; no other state is sent.
		params.add("act", "dstartwork");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}
	
	//结束工作
	public static void rest(Context context, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "drest");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//将消息列表中的消息隐藏
	public static void hideMsg(Context context, String msgId,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "hidemsg");
		params.add("msgid", msgId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//抢单命令
	public static void takeorder(Context context, String udlId, AsyncHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.add("act", "takeorder");
		// Order actions that take one id send it as "udlid"; takePassenger, passengerArrived and
		// getPayStatus also send "orderid".
		params.add("udlid", udlId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}
	
	//出发
	public static void carDepart(Context context, String selfOrderId, AsyncHttpResponseHandler httpResponseHandler) {
		RequestParams params = new RequestParams();
		params.add("act", "cardepart");
		params.add("udlid", selfOrderId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				httpResponseHandler);
	}
	
	//绑定推送用户
	public static void bindUser(Context context, String passport,String userId, String channelId,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Unlike the two token bindings below, this one sends the passport and user and channel
		// ids.
		params.add("passport", passport);
		params.add("act", "bind");
		params.add("user_id", userId);
		params.add("channel_id", channelId);
		post_req(context, getApiPath(context, "/driver/driverpush.php"), params,
				handler);
	}

	//绑定信鸽推送
	public static void bindXGPush(Context context, String token,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "bindxg");
		params.add("token", token);
		// Both token bindings send vtype "1" and differ only in act.
		params.add("vtype", "1");
		post_req(context, getApiPath(context, "/driver/driverpush.php"), params,
				handler);
	}
	
	//绑定小米推送
	public static void bindXmiPush(Context context, String token,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "bindxmi");
		params.add("token", token);
		params.add("vtype", "1");
		post_req(context, getApiPath(context, "/driver/driverpush.php"), params,
				handler);
	}

	//检查是否有新版本
	public static void checkUpdate(Context context, String selfHosted,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// apptype is always "1". isself passes the caller's value unchanged, together with the
		// device id.
		params.put("act", "getapk");
		params.put("apptype", "1");
		params.put("isself", selfHosted);
		params.put("imei", CPDUtil.getDeviceId(context));
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//开始接人，告知后台
	public static void startPickPassenger(Context context, String selfOrderId,
			AsyncHttpResponseHandler httpResponseHandler) {
		RequestParams params = new RequestParams();
		params.add("act", "starttakepassenger");
		params.add("udlid", selfOrderId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				httpResponseHandler);
	}
	
	//设置已读消息
	public static void setMsgRead(Context context, String msgId,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.add("act", "hasreadmsg");
		params.add("msgid", msgId);
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}

	//获取余额
	public static void getBalance(Context applicationContext, String driverId,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.add("act", "getbalance");
		// The driver id is passed by the caller, not taken from the stored user bean.
		params.add("driverid", driverId);
		post_req(applicationContext,
				getApiPath(applicationContext, "/driver/cpdriver.php"), params,
				responseHandler);
	}

	//获取订单详情
	public static void getTripDetail(Context applicationContext, String udlid,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.add("act", "gettripdetail");
		params.add("udlid", udlid);
		post_req(applicationContext,
				getApiPath(applicationContext, "/driver/cpdriver.php"), params,
				responseHandler);
	}
	
	//获取支付状态
	public static void getPayStatus(Context applicationContext, String orderid, String udlid,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.add("act", "getpaystatus");
		params.add("orderid", orderid);
		params.add("udlid", udlid);
		post_req(applicationContext,
				getApiPath(applicationContext, "/driver/cpdriver.php"), params,
				responseHandler);
	}

	//获取即时通讯状态
	public static void getJmState(Context context,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Takes no arguments beyond the act value, like getCurrentState and startWork.
		params.add("act", "getjmstate");
		post_req(context, getApiPath(context, "/driver/cpdriver.php"), params,
				handler);
	}
}
