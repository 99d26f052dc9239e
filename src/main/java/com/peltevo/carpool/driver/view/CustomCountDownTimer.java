package com.peltevo.carpool.driver.view;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down on the main looper: onTick every countDownInterval with the time left, then
 * onFinish. Unlike the platform timer it can be started again and stopped.
 */
public abstract class CustomCountDownTimer {
	private final long mMillisInFuture;
	private final long mCountdownInterval;
	private long mStopTimeInFuture;
	private boolean mStopped = true;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mStopped) {
				return;
			}
			long left = mStopTimeInFuture - SystemClock.elapsedRealtime();
			if (left <= 0) {
				mStopped = true;
				onFinish();
				return;
			}
			onTick(left);
			if (mStopped) {
				// stopped from onTick
				return;
			}
			// the next tick falls on an interval boundary of the time left, the last one at zero
			long delay = left;
			if (mCountdownInterval > 0 && left > mCountdownInterval) {
				delay = left % mCountdownInterval;
				if (delay == 0) {
					delay = mCountdownInterval;
				}
			}
			mHandler.postDelayed(this, delay);
		}
	};

	public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	/**
	 * Starts (or restarts) the countdown from the full time.
	 */
	public void start() {
		mHandler.removeCallbacks(mTick);
		mStopped = false;
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.post(mTick);
	}

	/**
	 * Cancels the countdown; neither onTick nor onFinish comes after it.
	 */
	public void stop() {
		mStopped = true;
		mHandler.removeCallbacks(mTick);
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();
}
