/*
 * Hosts MainFrag and, while creating it, turns on back-press confirmation and fires two background
 * checks. The version check shows the upgrade dialog when the server marks a newer version with
 * isnew "1". The state check shows the returned tip in a plain dialog. Failures of either check
 * are ignored, and state pushes make the fragment reload its data.
 */
package com.peltevo.carpool.driver;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.peltevo.carpool.driver.bean.JmStateBean;
import com.peltevo.carpool.driver.bean.UpdateVersionBean;
import com.peltevo.carpool.driver.frag.MainFrag;
import com.peltevo.carpool.driver.net.AsyncNoHandleStateStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.UpdateUtil;

import org.apache.http.Header;

public class MainActivity extends ActivityForFragmentNormal {

	private MainFrag mMainFrag;
	
	@Override
	public Fragment initFragment() {
		enableBackConfirm(true);
		mMainFrag = new MainFrag();
		checkUpdate();
		checkJmState();
		return mMainFrag;
	}
	
	/**
	 * Ignores the new state value and only asks the fragment to reload, if the fragment exists
	 * yet.
	 */
	@Override
	protected void onStatePushed(int newState) {
		if (mMainFrag != null) {
			mMainFrag.notifyShouldReloadData();
		}
	}

	private void checkUpdate() {
		NetAdapter.checkUpdate(this, "0", new AsyncNoHandleStateStringHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content) {
				if (!TextUtils.isEmpty(content)) {
					UpdateVersionBean version = App.getInstance().getBeanFromJson(content, UpdateVersionBean.class);
					// The upgrade dialog needs a parsed, successful response whose isnew is
					// exactly "1"; any other value shows nothing.
					if (version != null && version.isResultSuccess() && "1".equals(version.isnew)) {
						UpdateUtil.getInstance(MainActivity.this).showUpgradeDialog(MainActivity.this, version);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
			}
		});
	}
	
	private void checkJmState() {
		NetAdapter.getJmState(this, new AsyncNoHandleStateStringHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content) {
				if (!TextUtils.isEmpty(content)) {
					JmStateBean jmState = App.getInstance().getBeanFromJson(content, JmStateBean.class);
					// The dialog appears only for a successful response whose showTip() is true
					// and whose tip text is non-empty.
					if (jmState != null && jmState.isResultSuccess() && jmState.showTip() && !TextUtils.isEmpty(jmState.tip)) {
						new AlertDialog.Builder(MainActivity.this)
								.setMessage(jmState.tip)
								.setPositiveButton(android.R.string.ok, null)
								.create().show();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
			}
		});
	}
}
