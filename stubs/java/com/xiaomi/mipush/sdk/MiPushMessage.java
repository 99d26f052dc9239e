// Stand-in for the Mi push SDK: a message (pass-through or notification) as a receiver hears it.
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
	private final String content;
	private final Map<String, String> extra;

	MiPushMessage(String content, Map<String, String> extra) {
		this.content = content;
		this.extra = extra;
	}

	public String getContent() {
		return content;
	}

	public Map<String, String> getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return "MiPushMessage[content=" + content + ", extra=" + extra + "]";
	}
}
