// Stand-in for the XG push SDK: a notification opened (action type 0) or cleared (2), built from
// a FEEDBACK broadcast.
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final long actionType;
	private final String customContent;

	XGPushClickedResult(long actionType, String customContent) {
		this.actionType = actionType;
		this.customContent = customContent;
	}

	public long getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult[actionType=" + actionType + ", customContent=" + customContent + "]";
	}
}
