/*
 * Gates and decodes callbacks like the no-state handler, but also reads each passed-on success
 * body as a state-polling bean first. A failed result with a user-state error logs out and opens
 * the login screen. Any other parsed bean sends its driver flag and order status to App for UI
 * updates, and the subclass onSuccess still runs in every passed-on case.
 */
package com.peltevo.carpool.driver.net;

import android.app.Fragment;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.LoginActivity;
import com.peltevo.carpool.driver.bean.StatePollingBean;

import org.apache.http.Header;

public abstract class AsyncStringHandler extends AsyncHttpResponseHandler {
	private Fragment mFragment = null;

	public AsyncStringHandler() {
		super();
	}

	public AsyncStringHandler(Fragment fragment) {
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
			// If the body does not parse, base is null and only the subclass callback runs.
			StatePollingBean base = App.getInstance().getBeanFromJson(responseString,
					StatePollingBean.class);
			if (base != null && base.isResultFailed() && base.isUserStateErr()) {
				// A null user with saveToDisk true takes the logout branch of setUserBean, which
				// clears the cache and preferences, stops both services and unregisters push.
				NetAdapter.setUserBean(App.getInstance()
						.getApplicationContext(), App.getInstance()
						.getApplicationContext(), null, true, "");
				gotoLogin();
			} else if (base != null) {
				App.getInstance().handleUiShowByState(base.driverflag,
						base.orderstatus, 1, base.getOfs());				
			}
			onSuccess(statusCode, headers, responseString);
		} else {
			mFragment = null;
		}
	}

	private void gotoLogin() {
		Intent toLogin = new Intent();
		toLogin.setClass(App.getInstance().getApplicationContext(),
				LoginActivity.class);
		// NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
		// drops the task's existing activities so login is left alone.
		toLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		App.getInstance().getApplicationContext().startActivity(toLogin);
	}

	public abstract void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable error);

	public abstract void onSuccess(int statusCode, Header[] headers,
			String responseString);

}
