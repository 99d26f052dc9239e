/*
 * Hosts the order-taking fragment and asks it to reload its data whenever a state push arrives. It
 * can also offer the upgrade dialog when the app holds newer version data.
 */
package com.peltevo.carpool.driver;

import android.support.v4.app.Fragment;

import com.peltevo.carpool.driver.bean.UpdateVersionBean;
import com.peltevo.carpool.driver.frag.OrderTakingFrag;
import com.peltevo.carpool.driver.util.UpdateUtil;

public class OrderTakingActivity extends ActivityForFragmentNormal {

	private OrderTakingFrag mOrderTakingFrag;

	@Override
	public Fragment initFragment() {
		mOrderTakingFrag = new OrderTakingFrag();
		enableBackConfirm(true);
		return mOrderTakingFrag;
	}

	/**
	 * Every state triggers a reload, because state is not inspected. mOrderTakingFrag is
	 * null until initFragment has run.
	 */
	@Override
	protected void onStatePushed(int state) {
		if(mOrderTakingFrag != null) {
			mOrderTakingFrag.notifyShouldReloadData();
		}
	}

	private void showUpdateIfNeed() {
		if (App.getInstance().hasVersionUpdate()) {
			UpdateVersionBean updateBean = App.getInstance()
					.getUpdateVersionBean();
			// The dialog appears only when an update is flagged, the stored bean exists and
			// succeeded, and its isnew field is exactly "1".
			if (updateBean != null && updateBean.isResultSuccess()
					&& "1".equals(updateBean.isnew)) {
				UpdateUtil.getInstance(this).showUpgradeDialog(this, updateBean);
			}
		}
	}
}
