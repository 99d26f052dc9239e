/*
 * Runs the first step of driver registration. The user enters an 11-character phone number and
 * requests an SMS code. If the server accepts, the password section appears and a one-second
 * handler loop counts the code button down from 60. Tapping register checks the fields in a fixed
 * order and stops at the first problem, then posts them to the server. A successful UserBean reply
 * hides the keyboard and opens RegistActivityStep2 with the number and the user bean.
 */
package com.peltevo.carpool.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.TitleView;

import org.apache.http.Header;

public class RegistActivity extends BaseActivity
		implements View.OnClickListener {
	private EditText mEditName, mEditPwd, mEditAgainPwd, mEditMsgCode, mEditInviteCode;
	private TextView mTvSendMsgCode;
	private Button mBtnReg;

	TitleView titleView;
	/**
	 * Seconds left before another code may be requested; it is reset to 60 on each send tap and
	 * decremented once per handler tick.
	 */
	private int currentSendMsgSecond = 60;
	private static final int MSG_UPDATE_GET_MSG_CODE_STATE = 1;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_GET_MSG_CODE_STATE:
				// When the activity is finishing, the button is re-enabled and no further tick is
				// posted, which ends the loop.
				if (isFinishing()) {
					mTvSendMsgCode.setEnabled(true);
					return;
				}
				// Example: starting at 60, the post-decrement shows 60, then 59, down to 1, each
				// tick posting the next one 1000 ms later; the tick after showing 1 finds 0 and
				// restores the enabled button with its original text.
				if (currentSendMsgSecond > 0) {
					try {
						mTvSendMsgCode.setEnabled(false);
						mTvSendMsgCode.setText(getString(
								R.string.get_msg_code_wait,
								currentSendMsgSecond--));
						mHandler.sendEmptyMessageDelayed(
								MSG_UPDATE_GET_MSG_CODE_STATE, 1000);
					} catch (Exception e) {
					}
				} else {
					mTvSendMsgCode.setEnabled(true);
					mTvSendMsgCode.setText(R.string.get_msg_code);
				}
				break;
			}
		}
	};
	/**
	 * Password section, made visible only after a code has been sent successfully.
	 */
	private View mPwdLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with it.
		this.setTheme(R.style.mainInverseTheme);
		setContentView(R.layout.activity_reg);
		initViews();
	}

	private void initViews() {
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setTitle(R.string.regist);
		titleView.setTitleBackVisibility(View.VISIBLE);
		titleView.setTitleBackOnClickListener(this);

		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPwd = (EditText) findViewById(R.id.edit_pwd);
		mEditAgainPwd = (EditText) findViewById(R.id.edit_pwd_again);
		mBtnReg = (Button) findViewById(R.id.btn_reg);
		mPwdLayout = findViewById(R.id.pwd_layout);
		mBtnReg.setOnClickListener(this);
		findViewById(R.id.tv_agreen_prot).setOnClickListener(this);
		mEditName.requestFocus();

		mTvSendMsgCode = (TextView) findViewById(R.id.tv_send_msg_code);
		mEditMsgCode = (EditText) findViewById(R.id.edit_msg_code);
		mEditInviteCode = (EditText) findViewById(R.id.edit_invite_code);
		
		mTvSendMsgCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.tv_send_msg_code: {
			// Resetting here means each successful send starts a full 60-second countdown; the
			// button is disabled while a countdown runs, so a new send cannot start one.
			currentSendMsgSecond = 60;
			final String uname = ((mEditName.getText() == null) ? "" : mEditName
					.getText().toString());
			// isMobileNo checks only the length, so any 11-character text passes, digits or not.
			if (!isMobileNo(uname)) {
				CPDUtil.toastUser(this, R.string.edti_reg_uname_hint);
				mEditName.requestFocus();
			} else {
				WaitingTask.showWait(mEditName.getContext());
				NetAdapter.sendCode(this, "reg", uname, "0", new AsyncStringHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						// The wait dialog is closed first on every reply path, success or failure.
						WaitingTask.closeDialog();
						if(content != null) {
							BaseBean baseBean = App.getInstance().getBeanFromJson(content,
									BaseBean.class);
							if (baseBean != null && baseBean.isResultSuccess()) {
								mPhoneSentCode = uname;
								mPwdLayout.setVisibility(View.VISIBLE);
								// Starts the countdown with an immediate first tick.
								mHandler.sendEmptyMessage(MSG_UPDATE_GET_MSG_CODE_STATE);
							} else if (baseBean != null) {
								App.getInstance().tipInputErr(mEditName,
										baseBean.getShowTip(RegistActivity.this), 0);
							} else {
								CPDUtil.toastUser(mEditPwd.getContext(), getString(R.string.retry_network_connect));
							}
						} else {
							CPDUtil.toastUser(mEditPwd.getContext(), getString(R.string.retry_network_connect));
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error) {
						WaitingTask.closeDialog();
						CPDUtil.toastUser(mEditPwd.getContext(), getString(R.string.retry_network_connect));
					}
				});
			}
		}
			break;
		case R.id.btn_reg:
			final String uname = ((mEditName.getText() == null) ? "" : mEditName
					.getText().toString());
			final String pwd = ((mEditPwd.getText() == null) ? "" : mEditPwd
					.getText().toString());
			final String msgCode = ((mEditMsgCode.getText() == null) ? "" : mEditMsgCode
					.getText().toString());
			// The invite code is never validated and is sent as entered, possibly empty.
			final String inviteCode = ((mEditInviteCode.getText() == null) ? "" : mEditInviteCode
					.getText().toString());
			final String pwdAgain = ((mEditAgainPwd.getText() == null) ? ""
					: mEditAgainPwd.getText().toString());
			// Only the first failing check is shown, in this order: empty name, empty code,
			// password shorter than 6 characters, checkPwdFormat true, empty confirmation,
			// mismatch. For example, "abc12" stops at the length check even when the confirmation
			// matches.
			if (TextUtils.isEmpty(uname)) {
				App.getInstance().tipInputErr(mEditName, null, R.string.pls_input_name);
			} else if (TextUtils.isEmpty(msgCode)) {
				App.getInstance().tipInputErr(mEditMsgCode, null, R.string.pls_input_msg_code);
			} else if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
				App.getInstance().tipInputErr(mEditPwd, null, R.string.edti_reg_pwd_hint);
			} else if (CPDUtil.checkPwdFormat(pwd)) {
				App.getInstance().tipInputErr(mEditPwd, null, R.string.pwd_is_lianxu);
			} else if (TextUtils.isEmpty(pwdAgain)) {
				App.getInstance().tipInputErr(mEditAgainPwd, null, R.string.edti_findpwd_pwd_again_hint);
			} else if (!pwd.equals(pwdAgain)) {
				// The mismatch tip is attached to the first password field, not the confirmation.
				App.getInstance().tipInputErr(mEditPwd, null, R.string.pwd_is_not_same);
			} else {
				WaitingTask.showWait(mEditPwd.getContext());
				NetAdapter.reg(mEditPwd.getContext(), uname, pwd, msgCode, inviteCode, new AsyncStringHandler() {
					public void onSuccess(int statusCode, Header[] headers, String content) {
						WaitingTask.closeDialog();
						if(content != null) {
							UserBean userBean = App.getInstance().getBeanFromJson(content, UserBean.class);
							if(userBean != null && userBean.isResultSuccess()) {
								onLoginSucc(userBean, uname);
							} else if(userBean != null && !userBean.isResultSuccess()) {
								CPDUtil.toastUser(mEditPwd.getContext(), userBean.getShowTip(RegistActivity.this));
							} else {
								CPDUtil.toastUser(mEditPwd.getContext(), getString(R.string.retry_network_connect));
							}
						} else {
							CPDUtil.toastUser(mEditPwd.getContext(), getString(R.string.retry_network_connect));
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error) {
						WaitingTask.closeDialog();
						CPDUtil.toastUser(mEditPwd.getContext(), getString(R.string.retry_network_connect));
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending ticks stops the countdown from updating views after the activity is
		// destroyed.
		if (mHandler != null && mHandler.hasMessages(MSG_UPDATE_GET_MSG_CODE_STATE)) {
			mHandler.removeMessages(MSG_UPDATE_GET_MSG_CODE_STATE);
		}
	}

	private boolean isMobileNo(String mobiles) {
		if(TextUtils.isEmpty(mobiles)) {
			return false;
		}

		// Any non-empty text of exactly 11 characters is accepted.
		return mobiles.length() == 11;
	}
	String mPhoneSentCode;

	/**
	 * Starts step two without finishing this activity, so going back returns to this form.
	 */
	private void onLoginSucc(UserBean userInfo, String uname) {
		hideInput(mEditName.getContext(), mEditPwd);
		Intent intent = new Intent();
		intent.setClass(this, RegistActivityStep2.class);
		intent.putExtra("uname", uname);
		intent.putExtra("user", userInfo);
		startActivity(intent);
	}

	private void hideInput(Context context, View view) {
		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed by using the window token of the given view.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected boolean checkAccess() {
		return false;
	}


}
