/*
 * Response bean holding a list of message items. Each item extends the speech item with a title, a
 * deletion flag and a creation time in seconds. The item formats that time either as month-day or
 * as month/day hour:minute text.
 */
package com.peltevo.carpool.driver.bean;

import android.content.Context;

import com.peltevo.carpool.driver.util.CPDUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class MsgBean extends BaseBean {

	private static final long serialVersionUID = 6959007003184439036L;

	public static class MsgItemBean extends TtsItemBean {

		private static final long serialVersionUID = 4949750790022877753L;
		public String title;

		public long ctime;
		public int isdel;

		public String getShowContent() {
			return content;
		}

		public String getShowDate(Context context) {
			Calendar cal = Calendar.getInstance();
			// ctime is in seconds and must be scaled to milliseconds; for example, 1000 becomes
			// 1000000 ms.
			cal.setTimeInMillis(ctime * 1000);
			return CPDUtil.getTimeString(cal, "MM-dd");
		}

		public String getShowTime(Context context) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ctime * 1000);
			return CPDUtil.getTimeString(cal, "MM/dd HH:mm");
		}
	}

	public ArrayList<MsgItemBean> data;
}
