/*
 * Push message bean: type 1 marks a new-order push and type 2 a message-to-speak push, with uid,
 * pushid, tag, reason and parameter carried alongside.
 */
package com.peltevo.carpool.driver.bean;

public class PushResultBean extends BaseBean {

	private static final long serialVersionUID = 2865507419917879515L;

	public int type;
	public String uid;
	public long pushid;
	public String tag;
	public String reason;
	public String parameter;

	public boolean isNewOrderPush() {
		return 1 == type;
	}

	public boolean isMsgSpeakPush() {
		return 2 == type;
	}

}
