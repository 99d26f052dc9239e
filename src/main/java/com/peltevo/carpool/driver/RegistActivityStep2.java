/*
 * Collects eight car and driver fields, checks them, and posts them with the user's passport
 * through NetAdapter while the shared WaitingTask dialog is up. onCreate calls initViews, which
 * reads the "uname" and "user" extras and closes the screen when either is missing. The click
 * handler sends the next button into uploadBaseInfo. Its response handler closes the dialog,
 * parses a BaseBean and moves to step 3 only on a "succ" result. mUName and mUser are never
 * changed after they are read, so step 3 receives the same values.
 */
package com.peltevo.carpool.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.TitleView;

import org.apache.http.Header;

/**
 * Registration step 2: the car's and the driver's base info. On success it moves to
 * RegistActivityStep3 with the same "uname" and "user".
 */
public class RegistActivityStep2 extends BaseActivity implements View.OnClickListener {
	private TitleView mTitleView;
	private EditText mCarNum, mCarOwnner, mCarRegDate, mDriverName, mDriverCardId,
			mDrivingLicenceDate, mCarColor, mCarModel;

	private String mUName;
	private UserBean mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the views inflated from the layout pick it up.
		setTheme(R.style.mainInverseTheme);
		setContentView(R.layout.activity_reg_step_2);
		initViews();
	}

	@Override
	protected boolean checkAccess() {
		return false;
	}

	private void initViews() {
		mUName = getIntent().getStringExtra("uname");
		mUser = (UserBean) getIntent().getSerializableExtra("user");
		// The upload needs the passport, so the screen closes without it.
		if (TextUtils.isEmpty(mUName) || mUser == null || TextUtils.isEmpty(mUser.passport)) {
			CPDUtil.toastUser(this, R.string.get_user_failed_tip);
			finish();
			return;
		}

		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.setTitle(R.string.regist);
		mTitleView.setTitleBackVisibility(View.VISIBLE);
		mTitleView.setTitleBackOnClickListener(this);

		mCarNum = (EditText) findViewById(R.id.car_num);
		mCarOwnner = (EditText) findViewById(R.id.car_ownner);
		mCarRegDate = (EditText) findViewById(R.id.car_reg_date);
		mDriverName = (EditText) findViewById(R.id.driver_name);
		mDriverCardId = (EditText) findViewById(R.id.driver_card_id);
		mDrivingLicenceDate = (EditText) findViewById(R.id.driving_licence_date);
		mCarColor = (EditText) findViewById(R.id.car_color);
		mCarModel = (EditText) findViewById(R.id.car_model);

		findViewById(R.id.next_step).setOnClickListener(this);
		findViewById(R.id.last_step).setOnClickListener(this);
		// Puts the cursor in the first field of the form.
		mCarNum.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title's back arrow and the last_step button do the same thing: they finish this
		// screen and return to the one that started it.
		case R.id.title_back:
		case R.id.last_step:
			finish();
			break;
		case R.id.next_step:
			uploadBaseInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Trims the text and turns a null text into "", so a field holding only spaces counts as empty
	 * in the check and is sent without its blanks.
	 */
	private String textOf(EditText edit) {
		return edit.getText() == null ? "" : edit.getText().toString().trim();
	}

	private void uploadBaseInfo() {
		// Checked in form order; only the first empty field gets a tip, and nothing is sent.
		EditText[] edits = { mCarNum, mCarOwnner, mCarRegDate, mDriverName, mDriverCardId,
				mDrivingLicenceDate, mCarColor, mCarModel };
		// tips[i] is the hint for edits[i], so both arrays must keep the same order and length.
		// For example, an empty mDriverCardId (index 4) shows card_id_input_hint.
		int[] tips = { R.string.car_num_input_hint, R.string.car_ownner_input_hint,
				R.string.car_reg_date_input_hint, R.string.driver_name_input_hint,
				R.string.card_id_input_hint, R.string.driving_licence_date_input_hint,
				R.string.car_color_input_hint, R.string.car_model_input_hint };
		for (int i = 0; i < edits.length; i++) {
			if (TextUtils.isEmpty(textOf(edits[i]))) {
				App.getInstance().tipInputErr(edits[i], null, tips[i]);
				return;
			}
		}

		// The dialog opens before the request, and both callbacks close it before anything else,
		// so it does not stay up after a response.
		WaitingTask.showWait(this);
		NetAdapter.uploadDriverBaseInfo(this, mUser.passport, textOf(mCarNum), textOf(mCarOwnner),
				textOf(mCarRegDate), textOf(mDriverName), textOf(mDriverCardId),
				textOf(mDrivingLicenceDate), textOf(mCarColor), textOf(mCarModel),
				new AsyncStringHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						WaitingTask.closeDialog();
						// A success result moves on, and a bean with another result shows its own
						// tip through getShowTip. A null body or one that does not parse asks the
						// user to retry the connection.
						if (content != null) {
							BaseBean bean = App.getInstance().getBeanFromJson(content, BaseBean.class);
							if (bean != null && bean.isResultSuccess()) {
								toStep3();
							} else if (bean != null) {
								CPDUtil.toastUser(RegistActivityStep2.this,
										bean.getShowTip(RegistActivityStep2.this));
							} else {
								CPDUtil.toastUser(RegistActivityStep2.this, R.string.retry_network_connect);
							}
						} else {
							CPDUtil.toastUser(RegistActivityStep2.this, R.string.retry_network_connect);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content,
							Throwable error) {
						WaitingTask.closeDialog();
						CPDUtil.toastUser(RegistActivityStep2.this, R.string.retry_network_connect);
					}
				});
	}

	private void toStep3() {
		// This screen stays on the back stack, so step 3's last_step comes back here.
		Intent intent = new Intent();
		intent.setClass(this, RegistActivityStep3.class);
		intent.putExtra("uname", mUName);
		// The UserBean is passed on as a Serializable extra, the same way it arrived.
		intent.putExtra("user", mUser);
		startActivity(intent);
	}
}
