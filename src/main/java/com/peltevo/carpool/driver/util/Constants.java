/*
 * Shared constants: server script paths, request parameter keys, theme and cache-file names, a
 * broadcast action, and polling intervals in milliseconds.
 */
package com.peltevo.carpool.driver.util;

public class Constants {
	/**
	 * Boolean flags travel as the strings "1" and "0".
	 */
	public static final String TRUE_STRING = "1" ;
	public static final String FALSE_STRING = "0" ;
	public static final String LOGOUT = "logout" ; 
	public static final String PATH_LOGIN = "/driver/driverlogin.php" ; 
	public static final String PATH_REGISTER = "/driver/driverreg.php" ; 
	public static final String PATH_REGISTER_QUKELY = "/driver/bquick.php" ; 
	public static final String PATH_FORGET = "/driver/driverreset.php" ; 
	public static final String PATH_CARPOOL = "/driver/cpdriver.php" ; 
	public static final String PATH_SENDMSG = "/driver/ysms.php" ; 
	public static final String PATH_Upload = "/driver/upload.php" ; 
	public static final String PATH_PUSH = "/driver/driverpush.php" ; 
	
	/**
	 * Action string for the broadcast about a pushed driver state.
	 */
	public static final String ACTION_STATE_PUSHED = "com.peltevo.carpool.driver.ACTION_STATE_PUSHED" ;
	
	/** act 默认 */
	public static final String ACT = "act" ;
	
	/** 终端唯一标识符 */
	public static final String IMEI = "imei" ;
	/** 车主登录帐号 */
	public static final String PHONE = "phone" ;
	/** 版本服务号 */
	public static final String VERSION = "version" ;
	/** 指定顺风的FLAG位 */
	public static final String START = "start" ; 
	/** 路径点数量 */
	public static final String SIZE = "size" ; 
	/** 用户身份凭证 */
	public static final String PASSPORT = "passport" ;
	
	public static final String DATA = "data" ; 
	
	public static final String THEME_MAIN = "main" ; 
	public static final String THEME_MAIN_INVERSE = "main_invser" ; 
	
	
	public static final String EXT_THEME = "ext_theme" ;
	
	public static final String CacheMemUserBeanFileName = "CacheUserBean";
	public static final String CacheMemTrackBeanFileName = "CacheTrackBean";
	
	/**
	 * -1 is the stop value for state polling; the default period is 3 * 60 * 1000 = 180000 ms,
	 * three minutes.
	 */
	public static final long POLLING_TIME_STOP = -1; 
	public static final long DEFAULT_DRIVER_STATE_POLLING_TIME = 3 * 60 * 1000; 
	/**
	 * Same -1 stop convention for location upload; 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	public static final long UPLOAD_LOC_TIME_STOP = -1; 
	public static final long DEFAULT_DRIVER_UPLOAD_LOC_TIME = 10 * 60 * 1000; 
}
