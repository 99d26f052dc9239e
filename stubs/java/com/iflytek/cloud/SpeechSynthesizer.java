// Stand-in for the iFlytek speech SDK's synthesizer, a speech device: nothing is heard.
// startSpeaking reports onSpeakBegin, then onCompleted(null) on the main looper after
// MS_PER_CHAR ms per character of the text; pause/resume hold and continue that time and report
// onSpeakPaused/onSpeakResumed. isSpeaking is true from begin until completion (paused included).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
	public static final long MS_PER_CHAR = 200;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private SynthesizerListener listener;
	private boolean speaking;
	private boolean paused;
	private long remaining;
	private long resumedAt;

	private final Runnable done = new Runnable() {
		@Override
		public void run() {
			SynthesizerListener l = listener;
			speaking = false;
			paused = false;
			listener = null;
			if (l != null) {
				l.onCompleted(null);
			}
		}
	};

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
		SpeechSynthesizer tts = new SpeechSynthesizer();
		if (initListener != null) {
			initListener.onInit(ErrorCode.SUCCESS);
		}
		return tts;
	}

	public boolean setParameter(String key, String value) {
		if (SpeechConstant.PARAMS.equals(key) && value == null) {
			params.clear();
		} else if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		handler.removeCallbacks(done);
		this.listener = listener;
		speaking = true;
		paused = false;
		remaining = MS_PER_CHAR * (text == null ? 0 : text.length());
		resumedAt = SystemClock.uptimeMillis();
		if (listener != null) {
			listener.onSpeakBegin();
		}
		handler.postDelayed(done, remaining);
		return ErrorCode.SUCCESS;
	}

	public void pauseSpeaking() {
		if (speaking && !paused) {
			handler.removeCallbacks(done);
			paused = true;
			remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - resumedAt));
			if (listener != null) {
				listener.onSpeakPaused();
			}
		}
	}

	public void resumeSpeaking() {
		if (speaking && paused) {
			paused = false;
			resumedAt = SystemClock.uptimeMillis();
			if (listener != null) {
				listener.onSpeakResumed();
			}
			handler.postDelayed(done, remaining);
		}
	}

	public boolean isSpeaking() {
		return speaking;
	}
}
