/*
 * Changes the patient's password. attemptPasswordChange checks the three fields in order and stops
 * at the first failure, putting an error on that field and moving focus to it. When all checks
 * pass, it shows a processing dialog and sends the old and new passwords for the current patient
 * through MedController. handleMsg takes the UPDATE_PASSWORD reply: on success it shows a toast
 * and closes the screen, and a non-zero arg1 shows a failure toast. The dialog is dismissed for
 * every such reply.
 */
package cn.dortalor.med_sys_patient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MedPasswordChangeActivity extends MedBaseActivity 
{

	private static final boolean DEBUG = false;
	private EditText mOldPasswordView;
	private EditText mNewPasswordView;
	private EditText mNewPasswordRepeatView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	
    private static final String TAG = "MedChangePassword";

	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	/**
	 * Trimmed field values from the latest attempt. These are the values that updatePassword is
	 * sent.
	 */
	private String mOldPassword;
	private String mNewPassword;
	private String mNewPasswordRepeat;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_password_change);
		
		((TextView)findViewById(R.id.navigation_title)).setText(R.string.modify_password);

		mOldPasswordView = (EditText) findViewById(R.id.editTextPassword);
		mNewPasswordView = (EditText) findViewById(R.id.editTextNewPassword);
		mNewPasswordRepeatView = (EditText) findViewById(R.id.editTextConfirmPassword);

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);


		findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view) 
					{
						attemptPasswordChange();
					}
				});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// Goes up to the parent activity declared for this screen.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	public void attemptPasswordChange() 
	{
		mOldPasswordView.setError(null);
		mNewPasswordView.setError(null);
		mNewPasswordRepeatView.setError(null);

		// Trimming means a field holding only spaces counts as empty, and leading or trailing
		// spaces are never sent.
		mOldPassword = mOldPasswordView.getText().toString().trim();
		mNewPassword = mNewPasswordView.getText().toString().trim();
		mNewPasswordRepeat = mNewPasswordRepeatView.getText().toString().trim();

		// The checks form one else-if chain, so only the first failing field gets an error, even
		// when several are wrong.
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mOldPassword)) 
		{
			mOldPasswordView.setError(getString(R.string.error_field_required));
			focusView = mOldPasswordView;
			cancel = true;
		} else if (mOldPassword.length() < 4) 
		{
			mOldPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mOldPasswordView;
			cancel = true;
		}

		else if (TextUtils.isEmpty(mNewPassword)) 
		{
			mNewPasswordView.setError(getString(R.string.error_field_required));
			focusView = mNewPasswordView;
			cancel = true;
		} else if (mNewPassword.length() < 6) 
		{
			mNewPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mNewPasswordView;
			cancel = true;
		}
		else if (TextUtils.isEmpty(mNewPasswordRepeat)) 
		{
			mNewPasswordRepeatView.setError(getString(R.string.error_field_required));
			focusView = mNewPasswordRepeatView;
			cancel = true;
		} else if (mNewPasswordRepeat.length() < 6) 
		{
			mNewPasswordRepeatView.setError(getString(R.string.error_invalid_password));
			focusView = mNewPasswordRepeatView;
			cancel = true;
		}
		else if (!mNewPasswordRepeat.equals(mNewPassword)) 
		{
			mNewPasswordRepeatView.setError(getString(R.string.password_not_match));
			focusView = mNewPasswordRepeatView;
			cancel = true;
		}


		if (cancel) 
		{
			// Every branch that sets cancel also sets focusView, so it is non-null here.
			focusView.requestFocus();
		}
		else 
		{
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			
			showProcessingDialog();
			int id = UserInfoManager.getInstance(this).getPatientID();
			// The reply arrives as message UPDATE_PASSWORD in handleMsg.
			medController.updatePassword(id, mOldPassword, mNewPassword);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
			// The system's short animation duration, shared by both fades so they run in step.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible before fading so the fade can be seen. onAnimationEnd
			// then hides whichever view faded to alpha 0.
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
					{
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
					});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
					{
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
					});
		} 
		else 
		{
			// Below HONEYCOMB_MR2 the two views are swapped at once, without animation.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	
	@Override
	protected void handleMsg(Message msg)
	{
		switch (msg.what)
		{
		case MedController.UPDATE_PASSWORD:
			Log.d(TAG,"msg.arg1 = "+msg.arg1);
			
			// arg1 0 with "success" false or missing shows no toast and keeps the screen open.
			// Only a non-zero arg1 shows the failure toast.
			if (msg.arg1  == 0)
			{
				JSONObject jso = (JSONObject) msg.obj;
				if (jso != null)
				{
					try
					{
						if (jso.getBoolean("success"))
						{
							toast(R.string.password_changed);
							// finish does not stop this method, so the dismiss below still runs
							// for this reply.
							finish();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				toast(R.string.process_failed);
			}

			dismissProcessingDialog();
			break;
			

		default:
			break;
		}
	}
	
	
}
