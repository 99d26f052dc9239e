/*
 * Lets a driver reset a forgotten password in two steps. Tapping the send-code label requests an
 * SMS code for an 11-character name; on success it reveals the password section and starts a
 * once-per-second countdown on that label. Tapping OK validates the name, code and both password
 * fields in order, then submits them. Both requests show a waiting dialog that each callback
 * closes. The countdown state lives in mHandler and currentSendMsgSecond, the counter is reset to
 * 60 on every send-code tap, and pending countdown messages are removed in onDestroy. A successful
 * reset opens LoginActivity in a cleared task and finishes this screen.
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
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.TitleView;

import org.apache.http.Header;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {
	private TitleView mTitleView;
	private EditText mEditName, mEditPwd;
	private Button mBtnOk;
	private EditText mEditMsgCode, mEditAgainPwd;
	private TextView mTvSendMsgCode;
	private View mPwdLayout;

	/**
	 * Phone number for which the last code request succeeded; it is assigned in the send-code
	 * success callback.
	 */
	String mPhoneSentCode;

	// -------------------------------------------------
	private static final int MSG_UPDATE_GET_MSG_CODE_STATE = 1;
	/**
	 * Seconds left in the resend countdown. The handler shows the value before decrementing it, so
	 * starting at 60 the label reads 60, 59, ... 1, and the next message finds 0 and restores the
	 * label.
	 */
	private int currentSendMsgSecond = 60;
	/**
	 * Runs the countdown on the main thread: each MSG_UPDATE_GET_MSG_CODE_STATE message updates
	 * the label and reposts itself one second later until the counter reaches zero.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_GET_MSG_CODE_STATE:
				// Once the activity is finishing, the chain stops without reposting and leaves the
				// label enabled.
				if (isFinishing()) {
					mTvSendMsgCode.setEnabled(true);
					return;
				}
				if (currentSendMsgSecond > 0) {
					try {
						mTvSendMsgCode.setEnabled(false);
						mTvSendMsgCode.setText(getString(
								R.string.get_msg_code_wait, currentSendMsgSecond--));
						// Reposting keeps the countdown going; without it the label would stay
						// disabled, showing only the first value.
						mHandler.sendEmptyMessageDelayed(
								MSG_UPDATE_GET_MSG_CODE_STATE, 1000);
					} catch (Exception e) {
					}
				} else {
					// With the counter exhausted, the label becomes clickable again so another
					// code can be requested.
					mTvSendMsgCode.setEnabled(true);
					mTvSendMsgCode.setText(R.string.get_msg_code);
				}
				break;
			default:
				break;
			}
		};
	};

	// -------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.mainInverseTheme);
		setContentView(R.layout.activity_findpwd);
		initViews();
	}

	private void initViews() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPwd = (EditText) findViewById(R.id.edit_pwd);
		mBtnOk = (Button) findViewById(R.id.btn_ok);

		mBtnOk.setOnClickListener(this);
		mEditName.requestFocus();

		mTvSendMsgCode = (TextView) findViewById(R.id.tv_send_msg_code);
		mEditMsgCode = (EditText) findViewById(R.id.edit_msg_code);
		mEditAgainPwd = (EditText) findViewById(R.id.edit_pwd_again);
		mPwdLayout = findViewById(R.id.pwd_layout);

		mTvSendMsgCode.setOnClickListener(this);

		mTitleView.setTitle(R.string.find_pwd_title);
		mTitleView.setTitleBackVisibility(View.VISIBLE);
		mTitleView.setTitleBackOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_back:
			finish();
			break;
		// Checks run in a fixed order, and only the first failure is reported, against the field
		// that caused it.
		case R.id.btn_ok:
			final String uname = mEditName.getText() == null ? "" : mEditName
					.getText().toString();
			String pwd = mEditPwd.getText() == null ? "" : mEditPwd.getText()
					.toString();

			String msgCode = mEditMsgCode.getText() == null ? "" : mEditMsgCode
					.getText().toString();
			String pwdAgain = mEditAgainPwd.getText() == null ? ""
					: mEditAgainPwd.getText().toString();

			if (TextUtils.isEmpty(uname)) {
				App.getInstance().tipInputErr(mEditName, null,
						R.string.pls_input_name);
			} else if (TextUtils.isEmpty(msgCode)) {
				App.getInstance().tipInputErr(mEditMsgCode, null,
						R.string.pls_input_msg_code);
			} else if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
				App.getInstance().tipInputErr(mEditPwd, null,
						R.string.edti_reg_pwd_hint);
			} else if (CPDUtil.checkPwdFormat(pwd)) {
				App.getInstance().tipInputErr(mEditPwd, null,
						R.string.pwd_is_lianxu);
			} else if (TextUtils.isEmpty(pwdAgain)) {
				App.getInstance().tipInputErr(mEditAgainPwd, null,
						R.string.edti_findpwd_pwd_again_hint);
			} else if (!pwd.equals(pwdAgain)) {
				App.getInstance().tipInputErr(mEditPwd, null,
						R.string.pwd_is_not_same);
			} else {
				// The waiting dialog is closed at the start of both callbacks, so every outcome of
				// the request dismisses it.
				WaitingTask.showWait(mEditName.getContext());
				NetAdapter.forgetPass(this, uname, pwd, msgCode,
						new AsyncStringHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String content) {
								WaitingTask.closeDialog();
								if (!TextUtils.isEmpty(content)) {
									BaseBean baseBean = App.getInstance()
											.getBeanFromJson(content,
													BaseBean.class);
									// A parsed bean with a success result means the password was
									// reset. A parsed failure shows the server's tip, and an
									// unparseable body falls back to the network-retry message.
									if (baseBean != null
											&& baseBean.isResultSuccess()) {
										CPDUtil.toastUser(
												mEditPwd.getContext(),
												R.string.reset_succ);
										hideInput(mEditName.getContext(),
												mEditPwd);
										Intent intent = new Intent();
										intent.setClass(FindPwdActivity.this,
												LoginActivity.class);
										// NEW_TASK together with CLEAR_TASK drops every activity
										// in the task, so Back from the login screen cannot return
										// here.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
										finish();
									} else if (baseBean != null
											&& !baseBean.isResultSuccess()) {
										CPDUtil.toastUser(
												mEditPwd.getContext(), baseBean
														.getShowTip(FindPwdActivity.this));
									} else {
										CPDUtil.toastUser(
												mEditPwd.getContext(),
												getString(R.string.retry_network_connect));
									}

								} else {
									CPDUtil.toastUser(mEditPwd.getContext(),
											getString(R.string.retry_network_connect));
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String content,
									Throwable e) {
								WaitingTask.closeDialog();

								CPDUtil.toastUser(mEditPwd.getContext(),
										getString(R.string.retry_network_connect));
							}
						});
			}
			break;

		case R.id.tv_send_msg_code:
			// Resetting before the request means a new successful send restarts the countdown at
			// 60, even if an earlier countdown was midway.
			currentSendMsgSecond = 60;
			final String uname_ = mEditName.getText() == null ? "" : mEditName
					.getText().toString();
			// Only the length is checked, so any 11-character name passes, for example
			// "12345678901". Anything else shows the username hint and refocuses the field.
			if (isMobileNo(uname_)) {
				WaitingTask.showWait(mEditName.getContext());
				NetAdapter.sendCode(this, "reset", uname_, "0",
						new AsyncStringHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String content) {
								WaitingTask.closeDialog();
								if (content != null) {
									BaseBean baseBean = App.getInstance()
											.getBeanFromJson(content,
													BaseBean.class);
									if (baseBean != null
											&& baseBean.isResultSuccess()) {
										mPhoneSentCode = uname_;
										// The password fields are revealed only after a code has
										// been sent successfully.
										mPwdLayout.setVisibility(View.VISIBLE);
										// Starts the countdown immediately; the first message
										// disables the label and shows 60.
										mHandler.sendEmptyMessage(MSG_UPDATE_GET_MSG_CODE_STATE);
									} else if (baseBean != null) {
										App.getInstance()
												.tipInputErr(
														mEditName,
														baseBean.getShowTip(FindPwdActivity.this),
														0);

									} else {
										CPDUtil.toastUser(
												mEditPwd.getContext(),
												getString(R.string.retry_network_connect));
									}
								} else {
									CPDUtil.toastUser(
											mEditPwd.getContext(),
											getString(R.string.retry_network_connect));
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String content,
									Throwable e) {
								WaitingTask.closeDialog();

								CPDUtil.toastUser(mEditPwd.getContext(),
										getString(R.string.retry_network_connect));
							}
						});
			} else {
				CPDUtil.toastUser(this, R.string.edti_reg_uname_hint);
				mEditName.requestFocus();
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing queued countdown messages stops the handler from touching views after the
		// activity is gone.
		if (mHandler != null
				&& mHandler.hasMessages(MSG_UPDATE_GET_MSG_CODE_STATE)) {
			mHandler.removeMessages(MSG_UPDATE_GET_MSG_CODE_STATE);
		}
	}

	/**
	 * Treats any non-empty string of exactly 11 characters as a mobile number; its characters are
	 * not checked.
	 */
	private boolean isMobileNo(String mobile) {
		return !TextUtils.isEmpty(mobile) && mobile.length() == 11;
	}

	/**
	 * Hides the soft keyboard attached to the given view's window.
	 */
	private void hideInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
