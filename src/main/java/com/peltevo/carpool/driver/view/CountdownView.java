package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time left of a countdown, in seconds ("29"), or as mm:ss from a minute up.
 */
public class CountdownView extends TextView {
	private static final long INTERVAL = 1000;

	private CustomCountDownTimer mTimer;

	public CountdownView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public CountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Counts down from ms, replacing a running countdown.
	 */
	public void start(long ms) {
		stop();
		showLeft(ms);
		mTimer = new CustomCountDownTimer(ms, INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				showLeft(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				showLeft(0);
			}
		};
		mTimer.start();
	}

	public void stop() {
		if (mTimer != null) {
			mTimer.stop();
			mTimer = null;
		}
	}

	private void showLeft(long ms) {
		// whole seconds, rounded up: 29001 ms shows 30
		long seconds = ms <= 0 ? 0 : (ms + INTERVAL - 1) / INTERVAL;
		if (seconds < 60) {
			setText(String.valueOf(seconds));
		} else {
			setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
		}
	}
}
