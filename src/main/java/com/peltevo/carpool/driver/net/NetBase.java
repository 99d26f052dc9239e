/*
 * Sends the app's HTTP requests through one shared AsyncHttpClient and adds common fields to each
 * form: the passport token, app version code and name, device id, locale and the platform tag. The
 * get and post helpers pass a RequestParams or a Map through appendCommParams before calling the
 * client. post_rsa_req instead encrypts the caller's map and posts it as one form field. Every
 * sending path calls App.setApiTime just before the request.
 */
package com.peltevo.carpool.driver.net;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.util.MBase64Utils;
import com.peltevo.carpool.driver.util.MRSAUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class NetBase {

	/**
	 * Every helper shares this client, so a timeout set on it applies to all later calls.
	 */
	private static AsyncHttpClient client =  new AsyncHttpClient();
	public static String appVersionName;
	public static String deviceID;
	/**
	 * appendCommParams fills these on first use and keeps them for the process; a code of 0 or
	 * less means it has not been read yet.
	 */
	public static int appVersionCode = 0;
	
	public static AsyncHttpClient getClient() {
		return client;
	}

    static{
    	// Default timeout of 25000 ms, set once when the class loads.
    	client.setTimeout(25000);
    }
    
    /**
     * Returns the given params, or a new RequestParams when null, with the common fields added. A
     * passport the caller already set is kept, while version, imei, lang and from replace any
     * value the caller gave. The context is read for its configuration, so it must not be null.
     */
    public static RequestParams appendCommParams(RequestParams params, Context context) {
    	if(params == null) {
    		params = new RequestParams();
    	}
    	
    	if(!params.has("passport")) {
	    	String token = NetAdapter.getPassport(context);
	    	if(!TextUtils.isEmpty(token)) {
	    		params.add("passport", token);
	    	}
    	}
    	
    	// The code is read again on each call while it is still 0 or less, so one failed read does
    	// not stick.
    	if(appVersionCode <= 0 && context != null) {
    		appVersionCode =  CPDUtil.getVersionCode(context);
    	}
    	
    	if(TextUtils.isEmpty(appVersionName)) {
    		appVersionName = CPDUtil.getVersionName(context);
    	}
    	
    	if(TextUtils.isEmpty(deviceID)) {
    		deviceID = CPDUtil.getDeviceId(context);
    	}

    	android.content.res.Configuration config = context.getResources().getConfiguration();
        
        if(appVersionCode > 0) {
        	params.put("versionCode", appVersionCode);
        }
        
        if(!TextUtils.isEmpty(appVersionName)) {
        	params.put("version", appVersionName);
        }
        
        if(!TextUtils.isEmpty(deviceID)) {
        	params.put("imei", deviceID);
        }
        
        Locale currentLocale = config.locale;
		String languageStr = currentLocale.getLanguage();
		String countryStr = currentLocale.getCountry();
        
		// Only a full tag is sent: language "zh" with country "CN" gives lang=zh-CN, while a
		// locale without a country sends no lang.
		if(!TextUtils.isEmpty(languageStr) && !TextUtils.isEmpty(countryStr)) {
			params.put("lang", languageStr + "-" + countryStr);
		}
		
		params.put("from", "android");
		
    	return params;
    }
    
    
    /**
     * Follows the same rules as the RequestParams overload but writes into a String map, so
     * versionCode goes out as text, e.g. 12 becomes "12".
     */
    public static Map<String, String> appendCommParams(Map<String, String> params, Context context) {
    	if(params == null) {
    		params = new HashMap<String, String>();
    	}
    	
    	if(!params.containsKey("passport")) {
	    	String token = NetAdapter.getPassport(context);
	    	if(!TextUtils.isEmpty(token)) {
	    		params.put("passport", token);
	    	}
    	}
    	
    	if(appVersionCode <= 0 && context != null) {
    		appVersionCode =  CPDUtil.getVersionCode(context);
    	}
    	
    	if(TextUtils.isEmpty(appVersionName)) {
    		appVersionName = CPDUtil.getVersionName(context);
    	}
    	
    	if(TextUtils.isEmpty(deviceID)) {
    		deviceID = CPDUtil.getDeviceId(context);
    	}
    	
    	android.content.res.Configuration config = context.getResources().getConfiguration();

        if(appVersionCode > 0) {
        	params.put("versionCode", appVersionCode + "");
        }
        
        if(!TextUtils.isEmpty(appVersionName)) {
        	params.put("version", appVersionName);
        }
        
        if(!TextUtils.isEmpty(deviceID)) {
        	params.put("imei", deviceID);
        }
        
        Locale currentLocale = config.locale;
		String languageStr = currentLocale.getLanguage();
		String countryStr = currentLocale.getCountry();
        
		if(!TextUtils.isEmpty(languageStr) && !TextUtils.isEmpty(countryStr)) {
			params.put("lang", languageStr + "-" + countryStr);
		}
		
		params.put("from", "android");
		
    	return params;
    }
    
    public static void get_req(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
    	RequestParams pp = appendCommParams(params, context);
    	
    	App.getInstance().setApiTime();
    	client.get(url, pp, handler);
    }

    public static void post_req(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
    	RequestParams pp = appendCommParams(params, context);
    	
    	// params carry the passport, so only the url is logged
    	CPDUtil.err(url);
    	
    	App.getInstance().setApiTime();
    	client.post(url, pp, handler);
    }
    
    /**
     * The new timeout stays on the shared client, so it also governs every later request until it
     * is changed again.
     */
    public static void post_req_with_timeout(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler, int timeout) {
    	
    	client.setTimeout(timeout);
    	
    	RequestParams pp = appendCommParams(params, context);
    	
    	App.getInstance().setApiTime();
    	client.post(url, pp, handler);
    }

    public static void post_map_req(Context context, String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
    	RequestParams pp = new RequestParams(params);
    	
    	pp = appendCommParams(pp, context);

    	App.getInstance().setApiTime();
    	client.post(url, pp, handler);
    }
    
    
    /**
     * The common fields are not added here. The map becomes a query string, which is RSA-encrypted
     * with the public key string from resources, Base64-encoded and posted as the single form
     * field named keyname. Empty data or any exception in these steps calls handler.onFailure(-1,
     * null, null, null) instead of sending.
     */
    public static void post_rsa_req(Context context, String url, Map<String, String> params, String keyname, AsyncHttpResponseHandler handler) {
    	boolean succ = false;
    	String stringData = getRequestData(params, "UTF-8");
        if (stringData != null && !stringData.equals("")) {
            try {
            	byte[] encryptedData = MRSAUtils.encryptByPublicKey(stringData.getBytes(), context.getString(R.string.rsa_public_key));
            	
            	String base64s = MBase64Utils.encode(encryptedData);
            	
            	BasicNameValuePair param = new BasicNameValuePair(keyname, base64s);
            	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            	nvps.add(param);
            	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8"); 
            	
            	App.getInstance().setApiTime();
 	            client.post(context, url, entity, null, handler);
 	            succ = true;
            } catch (Exception e) {
            }
        }

        if(!succ) {
        	handler.onFailure(-1, null, null, null);
        }
    }
    
    /**
     * Joins the entries as key=value pairs separated by &, with each value URL-encoded in the
     * given charset, so {a: "x y"} gives "a=x+y" once the trailing & is removed. For an empty map
     * that removal throws, and the exception is caught, so "" is returned.
     */
    private static String getRequestData(Map<String, String> params, String encode) {  
        StringBuffer stringBuffer = new StringBuffer();  
        try {  
            for (Map.Entry<String, String> entry : params.entrySet()) {  
                stringBuffer.append(entry.getKey())  
                        .append("=")  
                        .append(URLEncoder.encode(entry.getValue(), encode))  
                        .append("&");  
            }  
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        
        String result = "";
        
        try {
        	result = stringBuffer.toString();
        } catch(Exception e) {
        	
        }
        return result;  
    } 
}
