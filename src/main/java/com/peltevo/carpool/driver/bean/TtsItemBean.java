/*
 * Base for items that can be spoken aloud. canSpeak stays true while currentCount is below
 * readCount, so with the default of 2 an item can be spoken twice. isRead and isPlayOutType each
 * test their flag for 1.
 */
package com.peltevo.carpool.driver.bean;

public class TtsItemBean extends BaseBean {

	private static final long serialVersionUID = 5293916867530630652L;

	public int hasread;
	public String content;
	public int isplayout;
	/** 若不希望播报，可设置次数为0 */
	public int readCount = 2;

	/** 已播报次数 */
	public int currentCount = 0;

	public String msgid;

	public boolean isRead() {
		return 1 == hasread;
	}

	public boolean canSpeak() {
		return currentCount < readCount;
	}

	public String getSpeakContent() {
		return content;
	}

	public boolean isPlayOutType() {
		return 1 == isplayout;
	}

}
