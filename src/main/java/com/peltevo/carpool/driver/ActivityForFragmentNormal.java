package com.peltevo.carpool.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.peltevo.carpool.driver.util.CPDUtil;

/**
 * Hosts one support fragment in main_container. By default the fragment is the class named by the
 * extra "frag", with the intent's extras as its arguments; subclasses return their own from
 * initFragment. The theme (extra "ext_theme") is applied by BaseActivity.
 */
public class ActivityForFragmentNormal extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_for_fragment_normal);

		Fragment fragment = initFragment();
		if (fragment == null) {
			CPDUtil.toastUser(this, R.string.frag_init_failed);
			finish();
			return;
		}
		// replace, so a fragment restored by the fragment manager does not stack under the new one
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_container, fragment).commit();
	}

	/**
	 * Returns the fragment to show, or null when it cannot be made.
	 */
	public Fragment initFragment() {
		try {
			Fragment fragment = (Fragment) Class.forName(getIntent().getStringExtra("frag"))
					.newInstance();
			fragment.setArguments(getIntent().getExtras());
			return fragment;
		} catch (Exception e) {
			// no name, an unknown class, or not a support Fragment
			e.printStackTrace();
			return null;
		}
	}
}
