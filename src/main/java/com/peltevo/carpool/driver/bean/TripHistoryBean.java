/*
 * Trip history response holding a list of items, each describing an order with its cities, end
 * time, type, seat count, payment type and status. Amounts are kept in fen and converted to yuan
 * strings. Some item helpers return plain text, some return HTML source, and some return rendered
 * Spanned text. getDisplayInfo joins the payment type and the three amounts into one rendered
 * block.
 */
package com.peltevo.carpool.driver.bean;

import android.content.Context;
import android.text.Html;

import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.util.CPDUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TripHistoryBean extends BaseBean {
	private static final long serialVersionUID = 7543085045000L;

	public static class TripHistoryItemBean extends BaseBean {

		private static final long serialVersionUID = 3133797755969432805L;

		public String orderid;

		public String ecity;

		public String scity;

		public String etime;

		public String quxiao;

		public int paystatus;// 支付状态 1未支付2已支付3已退款
		public int paytype;// 支付方式 1现金2微信
		public int trmb; // 总金额
		public int prmb;// 实付金额
		public int krmb;// 优惠金额

		// "type": 乘坐类型,//0合乘,1为包车
		public int type;
		public int pnum;// 乘坐人数
		public String udlid;

		public String getTrmb() {
			return CPDUtil.fenToYuan(trmb);
		}

		public String getKtrmb() {
			return CPDUtil.fenToYuan(krmb);
		}

		public String getPtrmb() {
			return CPDUtil.fenToYuan(prmb);
		}

		/**
		 * etime is parsed as yyyy-MM-dd HH:mm:ss and shown as MM-dd; any parse failure is caught
		 * and yields 时间未知.
		 */
		public String getShowTime() {
			Calendar cal = null;
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = format.parse(etime);
				cal = Calendar.getInstance();
				cal.setTimeInMillis(date.getTime());
			} catch (Exception e) {
			}

			if (null == cal) {
				return "时间未知";
			} else {
				return CPDUtil.getTimeString(cal, "MM-dd");
			}

		}

		/*
		 * 线路
		 */
		public String getShowRoute() {
			// A null city appears as the text null through string concatenation.
			return scity + "-" + ecity;
		}

		/*
		 * 类型
		 */
		public String getShowType(Context context) {
			// Types other than 0 and 1 give an empty string.
			String showType = "";
			if (0 == type) {
				showType = context.getString(R.string.hecheng);
			} else if (1 == type) {
				showType = context.getString(R.string.baoche);
			}
			return showType;
		}

		/*
		 * 乘坐人员、人数
		 */
		public String getShowCount() {
			// Returns HTML source rather than rendered text, so the caller must render it. For
			// type 1, pnum 2 shows 3座.
			String countStr = "";
			if (1 == type) {
				countStr = "<font color='#1dc089'>" + (pnum + 1) + "</font>座";
			} else {
				countStr = "<font color='#1dc089'>" + pnum + "</font>人";
			}
			return countStr;
		}

		/*
		 * 支付方式
		 */
		public String getPayType() {
			String payType = "";
			if (1 == paytype) {
				payType = "现金支付";
			} else if (2 == paytype) {
				payType = "微信支付";
			}
			return payType;
		}

		/*
		 * 支付状态
		 */
		public CharSequence getPayStatus() {
			// Status 1 is plain text while 2 and 3 are colored Spanned text; other values give an
			// empty string.
			CharSequence payStatus = "";
			if (1 == paystatus) {
				payStatus = "未支付";
			} else if (2 == paystatus) {
				payStatus = Html.fromHtml("<font color='#1dc089'>已️支付</font>");
			} else if (3 == paystatus) {
				payStatus = Html.fromHtml("<font color='#f31111'>已退款</font>");
			}
			return payStatus;
		}

		public CharSequence getDisplayInfo(Context context) {
			StringBuilder info = new StringBuilder();
			// Lines are separated with br tags because the whole string is rendered once by
			// Html.fromHtml; the discount line carries a leading minus sign before the converted
			// krmb.
			info.append("<font color='#a9a9a9'>支付方式：</font>").append(getPayType());
			info.append("<br/><font color='#a9a9a9'>订单金额：</font>￥").append(getTrmb());
			info.append("<br/><font color='#a9a9a9'>优惠券：</font>-￥").append(getKtrmb());
			info.append("<br/><font color='#a9a9a9'>实付金额：</font>￥").append(getPtrmb());
			return Html.fromHtml(info.toString());
		}
	}

	public List<TripHistoryItemBean> data;
}
