/*
 * Login screen that checks the name and password are non-empty, then sends them through
 * NetAdapter.login behind a waiting dialog. On a successful UserBean it stores the user together
 * with the entered name and clears both fields. Server failures show the server's tip, while
 * unparseable or failed responses show a network-retry message. Links open FindPwdActivity and
 * RegistActivity on top of this screen.
 */
package com.peltevo.carpool.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.TitleView;

import org.apache.http.Header;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private TitleView mTitleView;
	private EditText mEditName, mEditPwd;
	private Button mBtnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.mainInverseTheme);
		setContentView(R.layout.activity_login);
		initViews();
	}

	private void initViews() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.setTitle(R.string.login);
		// The back arrow is hidden, though its click handler still finishes the activity if it
		// fires.
		mTitleView.setTitleBackVisibility(View.GONE);
		mTitleView.setTitleBackOnClickListener(this);
		
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPwd = (EditText) findViewById(R.id.edit_pwd);
		mBtnLogin = (Button) findViewById(R.id.btn_login);

		mBtnLogin.setOnClickListener(this);

		findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
		findViewById(R.id.tv_to_reg).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		Intent intent = null;
		int id = v.getId();
		switch (id) {

		case R.id.title_back:
			finish();
			break;
		case R.id.btn_login:

			String uname = mEditName.getText() == null ? "" : mEditName
					.getText().toString();
			String pwd = mEditPwd.getText() == null ? "" : mEditPwd.getText()
					.toString();
			// Only emptiness is checked here, the name first; length and format are left to the
			// server.
			if (TextUtils.isEmpty(uname)) {
				App.getInstance().tipInputErr(mEditName, null,
						R.string.pls_input_name);
			} else if (TextUtils.isEmpty(pwd)) {
				App.getInstance().tipInputErr(mEditPwd, null,
						R.string.pls_input_pwd);
			} else {
				WaitingTask.showWait(mEditPwd.getContext());
				// A final copy lets the callback pass the entered name to setUserBean.
				final String userName = uname;
				NetAdapter.login(mEditPwd.getContext(), uname, pwd, "0", "",
						new AsyncStringHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String content) {
								WaitingTask.closeDialog();
								UserBean u = App.getInstance()
										.getBeanFromJson(content, UserBean.class);
								if (u != null && u.isResultSuccess()) {
									// Storing the user through NetAdapter.setUserBean is the only
									// step on success; this callback starts no other activity
									// itself.
									NetAdapter.setUserBean(mEditPwd.getContext(), getApplicationContext(), u,
											true,userName);
									mEditName.setText("");
									mEditPwd.setText("");
									hideInput(mEditName.getContext(),mEditPwd);
								} else if (u != null && !u.isResultSuccess()) {
									CPDUtil.toastUser(
											mEditPwd.getContext(),
											u.getShowTip(LoginActivity.this));
								} else {
									CPDUtil.toastUser(mEditPwd.getContext(),
											R.string.retry_network_connect);
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String content,
									Throwable e) {
								WaitingTask.closeDialog();

								CPDUtil.toastUser(mEditPwd.getContext(),
										R.string.retry_network_connect);
							}
						});
			}
			break;
		// The forgot-password and register screens are pushed on top, so Back returns here.
		case R.id.tv_forget_pwd:
			intent = new Intent();
			intent.setClass(this, FindPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_to_reg:
			intent = new Intent();
			intent.setClass(this, RegistActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void hideInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected boolean checkAccess() {
		return false;
	}
}
