/*
 * Base response bean: the server's result flag, its tip text and the driver state fields, with
 * helpers that read them and that save or load a bean through Java serialization in the app's
 * private files. saveToFile and loadFromFile pair by file name. Because serialization keeps the
 * real class, a subclass saved this way comes back as that subclass.
 */
package com.peltevo.carpool.driver.bean;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import android.content.Context;
import android.text.TextUtils;

import com.peltevo.carpool.driver.R;

/**
 * 所有接口返回的基类：结果、提示以及司机当前状态
 */
public class BaseBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps files written by saveToFile readable after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = 3311582093422750761L;

	/** "succ" 或 "fail" */
	public String ret;
	public String tip;
	public int driverflag;
	public int orderstatus;
	/** 订单剩余时间，秒 */
	public long ofs;

	/** ofs in milliseconds */
	public long getOfs() {
		// Converts seconds to milliseconds: ofs 90 gives 90000.
		return ofs * 1000;
	}

	public boolean isResultSuccess() {
		// A null or unknown ret makes both this and isResultFailed false.
		return "succ".equals(ret);
	}

	public boolean isResultFailed() {
		return "fail".equals(ret);
	}

	/** The server's tip, else a generic error text. */
	public String getShowTip(Context context) {
		return TextUtils.isEmpty(tip) ? context.getString(R.string.error_unknown) : tip;
	}

	public boolean saveToFile(Context context, String name) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(this);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	/** null when the file is absent or unreadable */
	public static BaseBean loadFromFile(Context context, String name) {
		if (!new File(context.getFilesDir(), name).exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(name));
			return (BaseBean) in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}
}
