/*
 * Turns the byte-based success and failure callbacks into String-based abstract ones, decoding the
 * body with the platform default charset or passing null when there is none. If built with a
 * fragment, a result that arrives after the fragment is no longer added is dropped.
 */
package com.peltevo.carpool.driver.net;

import android.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public abstract class AsyncNoHandleStateStringHandler extends
		AsyncHttpResponseHandler {
	/**
	 * Cleared on the first callback whether or not that callback was passed on, so a later
	 * callback on the same instance goes through without the check.
	 */
	private Fragment mFragment = null;

	public AsyncNoHandleStateStringHandler() {
		super();
	}

	public AsyncNoHandleStateStringHandler(Fragment fragment) {
		super();
		mFragment = fragment;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] responseBytes, Throwable error) {
		if (mFragment == null || mFragment.isAdded()) {
			mFragment = null;
			String responseString = null;
			if (responseBytes != null) {
				responseString = new String(responseBytes);
			}
			onFailure(statusCode, headers, responseString, error);
		} else {
			mFragment = null;
		}

	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
		if (mFragment == null || mFragment.isAdded()) {
			mFragment = null;
			String responseString = null;
			if (responseBytes != null) {
				responseString = new String(responseBytes);
			}
			onSuccess(statusCode, headers, responseString);
		} else {
			mFragment = null;
		}
	}

	public abstract void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable error);

	public abstract void onSuccess(int statusCode, Header[] headers,
			String responseString);

}
