/*
 * Resets the password of the account whose username arrives in the launching Intent's "username"
 * extra. The user first asks for a verification code, which disables the button and starts a
 * one-second countdown. They then submit the new password twice with the code. Controller replies
 * and timer ticks come back through handleMsg. A successful reset opens the login screen and
 * finishes this one.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MedRetrievePassword extends MedBaseActivity {
	private final static String TAG = "MedRetrievePassword";
	Resources mRes;
	private TextView tvGetVeriCode;
	private EditText mVerificationCode;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private int mSeconds;
	private Timer mTimer;
	private String mUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.med_retrieve_password);
		setTitleText(R.string.change_password);

		// The same username is used both for the code request and for the reset call.
		mUsername = getIntent().getStringExtra("username");
		TextView tvUsername = (TextView) findViewById(R.id.username);
		tvUsername.setText(mUsername);

		TextView submitNewPassword = (TextView) findViewById(R.id.submit_new_password);
		submitNewPassword.setClickable(true);
		submitNewPassword.setOnClickListener(this);

		tvGetVeriCode = (TextView) findViewById(R.id.get_verification_code);
		tvGetVeriCode.setClickable(true);
		tvGetVeriCode.setOnClickListener(this);

		mPassword = (EditText) findViewById(R.id.editTextPassword);
		mConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);
		mVerificationCode = (EditText) findViewById(R.id.verification_code);

		mRes = getResources();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.submit_new_password:
			String password = mPassword.getText().toString().trim();
			String confirmPassword = mConfirmPassword.getText().toString().trim();
			String verificationCode = mVerificationCode.getText().toString().trim();

			// Checks stop at the first failure, in this order: passwords match, trimmed length is
			// at least 6, code is exactly 4 characters. For example, "abc12" in both fields with
			// code "1234" fails on length.
			if (!password.equals(confirmPassword)) {
				Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_LONG).show();
			} else if (password.length() < 6) {
				Toast.makeText(this, R.string.password_minlength_6, Toast.LENGTH_LONG).show();
			} else if (verificationCode.length() != 4) {
				toast(R.string.please_input_verification_code);
			} else {
				medController.resetPassword(mUsername, verificationCode, password);
				// The dialog stays up until the RESET_PASSWORD reply, which reaches the dismiss
				// call in handleMsg.
				showProcessingDialog();
			}
			break;
		case R.id.get_verification_code:
			medController.getVerificationCode(mUsername, false);
			tvGetVeriCode.setEnabled(false);
			mSeconds = MedConst.VARIFICATION_VALID_DELAY;
			// The starting label shows only the number. Ticks show the label text, a newline and
			// the number, and the first tick replaces the label at once because the schedule delay
			// is 0.
			tvGetVeriCode.setText("" + mSeconds);

			// Countdown tick every second, handled as message UPDATE_SECOND
			mTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = MedController.UPDATE_SECOND;
					mUiHandler.sendMessage(message);
				}
			};
			// The first tick decrements immediately, so the button becomes clickable again about
			// one delay plus one second later, when mSeconds drops below 0.
			mTimer.schedule(timerTask, 0, 1000);
			showProcessingDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void handleMsg(Message msg) {
		xUtil.log(TAG, "handleMsg ()" + msg.toString());
		boolean success = false;
		switch (msg.what) {
		case MedController.RESET_PASSWORD:
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) msg.obj;
				if (null != jso) {
					try {
						// success takes the server's flag directly, so a false reply falls through
						// to the failure toast.
						success = jso.getBoolean("success");
						if (success) {
							toast(R.string.password_changed);
							Intent intent = new Intent();
							intent.setClass(this, Med2LoginActivity.class);
							startActivity(intent);
							// Finishing after starting login keeps this screen out of the back
							// stack.
							this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (!success) {
				toast(R.string.change_password_failed);
			}
			break;
		case MedController.GET_VERICODE:
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) msg.obj;
				if (null != jso) {
					try {
						boolean isSuccess = jso.getBoolean("success");
						if (isSuccess) {
							toast(R.string.verification_code_sent);
							success = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (!success) {
				toast(R.string.process_failed);
			}
			break;
		case MedController.UPDATE_SECOND:
			mSeconds--;
			if (mSeconds >= 0) {
				tvGetVeriCode.setText(mRes.getString(R.string.get_verification_code) + "\n" + mSeconds);
			} else {
				tvGetVeriCode.setEnabled(true);
				tvGetVeriCode.setText(R.string.get_verification_code);
				mTimer.cancel();
				// Unlike registration, there is no input field to unlock when the countdown ends.
				mSeconds = MedConst.VARIFICATION_VALID_DELAY;
			}
			// A tick leaves the processing dialog to the reply it waits for.
			return;
		default:
			break;
		}

		// This runs for every reply, so any handled reply closes the processing dialog.
		dismissProcessingDialog();
	}
}
