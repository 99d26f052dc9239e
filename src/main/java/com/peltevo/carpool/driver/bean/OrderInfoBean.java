/*
 * Driver-side order response with two lists of passenger entries: orders to grab and passengers
 * already taken. Each entry carries coordinates, addresses, payment and timing, and builds colored
 * HTML text for display. The passenger helpers choose which end of the trip to show from
 * App.getInstance().getDriverState(): below 7 they use the start point, from 7 up the end point.
 * The outer bean also keeps a local expiry moment derived from getOfs(). initlocalInvalideTime
 * sets it once, and getLeftTimeBeforeInvalide counts down from it.
 */
package com.peltevo.carpool.driver.bean;

import android.text.Html;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.util.CPDUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderInfoBean extends BaseBean {

	private static final long serialVersionUID = -1423856203245905245L;

	public static class OrderPassengerInfoBean extends BaseBean {

		private static final long serialVersionUID = -2271480829466847810L;

		public String phone, name, uid, orderid;
		public double slat, elat;
		public double slng, elng;

		public String gotime;

		public int status;
		/** 0合乘，1包车 */
		public int type;
		/** 预约或即时 */
		public int gosoon;
		/** 乘车人数 */
		public int pnum;
		public String saddr, eaddr;
		public String saddrname, eaddrname;
		/** 金额，单位分 */
		public int rmb;
		/** paytype：1现金，2微信；paystatus：1未支付，2已支付，3已退款 */
		public int paytype, paystatus;

		/**
		 * Builds the text once and caches it in pInfo, so later field changes are not reflected.
		 * gotime is parsed as yyyy-MM-dd HH:mm:ss, and a parse failure leaves cal null, which
		 * shows 时间未知. Any non-zero gosoon replaces the time with 尽快上车. For type 1 the count is
		 * pnum + 1 seats, so pnum 3 shows 4座; for other types pnum 3 shows 3人.
		 */
		public CharSequence getPassengerInfo() {
			if (TextUtils.isEmpty(pInfo)) {
				Calendar cal = null;
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = format.parse(gotime);
					cal = Calendar.getInstance();
					cal.setTimeInMillis(date.getTime());
				} catch (Exception e) {
				}

				String timeStr = "时间未知";
				if (null != cal && 0 == gosoon) {
					String date = CPDUtil.getTimeString(cal, "M月d日  ");
					String time = CPDUtil.getTimeString(cal, "HH:mm");
					timeStr = date + "<font color='#1dc089'>" + time + "</font> 出发 ";
				}

				String goTimeStr = 0 == gosoon ? timeStr : "尽快上车";
				if (1 == type) {
					pInfo = Html.fromHtml(name + "  " + goTimeStr + "  <font color='#1dc089'>" + (pnum + 1) + "座</font>");
				} else {
					pInfo = Html.fromHtml(name + "  " + goTimeStr + "  <font color='#1dc089'>" + pnum + "人</font>");
				}
			}
			return pInfo;
		}

		/*
		 * 类型
		 */
		public String getTypeStr() {
			// Every type other than 0 maps to the baoche string, not only 1.
			int type_resid = 0 == type ? R.string.hecheng : R.string.baoche;
			return App.getInstance().getString(type_resid);
		}

		/*
		 * 目的地或出发地
		 */
		public CharSequence getShortInfo() {
			// The destination is shown only when status is 4 or more and the driver state is 7 or
			// more; otherwise the start address is shown.
			if (status >= 4 && App.getInstance().getDriverState() >= 7) {
				return Html.fromHtml("到 <font color='#f1be4b'>" + eaddrname + "</font>");
			} else {
				return Html.fromHtml("从 <font color='#f1be4b'>" + saddrname + "</font>出发");
			}
		}

		/**
		 * A value of exactly 0 on either axis counts as missing, which makes the method return
		 * null.
		 */
		public LatLng getLatlng() {
			if (App.getInstance().getDriverState() < 7) {
				if (0 != slat && 0 != slng) {
					return new LatLng(slat, slng);
				}
			} else {
				if (0 != elat && 0 != elng) {
					return new LatLng(elat, elng);
				}

			}
			return null;
		}

		/**
		 * Uses the same state split and zero checks as getLatlng.
		 */
		public boolean hasLatLng() {
			if (App.getInstance().getDriverState() < 7) {
				if (0 != slat && 0 != slng) {
					return true;
				}
			} else {
				if (0 != elat && 0 != elng) {
					return true;
				}

			}
			return false;
		}

		/**
		 * Cache filled by getPassengerInfo; clearing it to null or empty forces a rebuild on the
		 * next call.
		 */
		public CharSequence pInfo;

		/**
		 * 支付状态文本
		 */
		public CharSequence getPayStatusStr() {
			// The amount is rmb in fen converted to yuan; any paystatus other than 1, 2 or 3
			// yields an empty string.
			CharSequence payStatus = "";
			if (1 == paystatus) {
				payStatus = Html.fromHtml("<font color='#f31111'>未支付:" + CPDUtil.fenToYuan(rmb) + "元</font>");
			} else if (2 == paystatus) {
				payStatus = Html.fromHtml("<font color='#1dc089'>已️支付:" + CPDUtil.fenToYuan(rmb) + "元</font>");
			} else if (3 == paystatus) {
				payStatus = Html.fromHtml("<font color='#f31111'>已退款:" + CPDUtil.fenToYuan(rmb) + "元</font>");
			}
			return payStatus;
		}

		/*
		 * 支付方式
		 */
		public String getPayType() {
			// Any paytype other than 1 or 2 yields an empty string.
			String payType = "";
			if (1 == paytype) {
				payType = "现金支付";
			} else if (2 == paytype) {
				payType = "微信支付";
			}
			return payType;
		}

		public boolean isPayed() {
			return 2 == paystatus;
		}
	}

	/** 抢单的订单 */
	public List<OrderPassengerInfoBean> neworder;
	/** 已经接到的乘客，派单后 */
	public List<OrderPassengerInfoBean> takenorder;

	public String udlid, kfnumber;
	public long itime;

	/** 本地失效时间点，毫秒 */
	public long localInvalideTime;

	/**
	 * Sets the expiry only when getOfs() is positive and no expiry is stored yet, so repeated
	 * calls keep the first value. The expiry is now plus the offset plus 1000 ms; for example, an
	 * offset of 30000 at time T gives T + 31000.
	 */
	public void initlocalInvalideTime() {
		long ofs = getOfs();
		if (ofs > 0 && localInvalideTime <= 0) {
			localInvalideTime = System.currentTimeMillis() + ofs + 1000;
		}
	}

	/**
	 * With a stored expiry, returns the milliseconds remaining and clamps a negative remainder to
	 * 1. Without one, it returns getOfs() if that is positive, else 1.
	 */
	public long getLeftTimeBeforeInvalide() {
		long timeLeft = 0;
		if (localInvalideTime > 0) {
			timeLeft = localInvalideTime - System.currentTimeMillis();
			if (timeLeft < 0) {
				timeLeft = 1;
			}
		} else {
			if (getOfs() > 0) {
				timeLeft = getOfs();
			} else {
				timeLeft = 1;
			}
		}
		return timeLeft;
	}
}
