/*
 * Decides on start-up whether to skip the login form or show it. A user not marked as guest sees a
 * cover page, background fetches start, and after two seconds the main screen opens. Otherwise the
 * login form is shown, and its buttons check input and network state before sending a request
 * through the inherited medController or opening another screen. Replies come back through
 * handleMsg: a successful login stores the user data and moves on, while a failed one clears the
 * session and patient ID and rebuilds the form.
 */
package cn.dortalor.med_sys_patient;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Med2LoginActivity extends MedBaseActivity {
	static final boolean DEBUG = false;
	private static final String TAG = "Med2LoginActivity";
	/**
	 * Hold the trimmed inputs; the delayed login Runnable reads them two seconds later, so they
	 * must be set before it is posted.
	 */
	String mUsername;
	String mPassword;
	EditText mUsernameText;
	EditText mPasswordText;
	/**
	 * Filled from UserInfoManager in onCreate; in this class they are only logged, or overwritten
	 * by guest login.
	 */
	int mPatId;
	int mSessionId;

	/**
	 * Created in onCreate on the main thread, so every delayed Runnable posted to it runs on that
	 * thread after its delay.
	 */
	Handler mSplashHandler;
	/**
	 * Set by the quick search OK button and reused by the result dialog's messages, because the
	 * reply handled in GET_GUEST_LAB_REPORT is only read for a name and a login id.
	 */
	String mGuestRecordId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get persistent user data
		mPatId = UserInfoManager.getInstance(this).getPatientID();
		mSessionId = UserInfoManager.getInstance(this).getSessionId();
		// Runs before either branch, so the cover-page path and the login-form path both start
		// after the folders are set up.
		initSystem();
		mSplashHandler = new Handler();
		// finish() after starting the main screen removes this activity, so Back from the main
		// screen does not come back here.
		if (!UserInfoManager.getInstance(this).isGuest()) {
			setContentView(R.layout.med_cover_page);
			launch_service();
			mSplashHandler.postDelayed(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(Med2LoginActivity.this, Med2MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 2000);
		} else {
			// Nothing is sent on this path until one of the form's buttons is pressed.
			initUI();
		}
		xUtil.log(TAG, "sessionid = " + mSessionId + " patid = " + mPatId);
	}

	/**
	 * Also called from handleMsg after a failed login, because the cover page replaced the form.
	 * The fields are then new views, so earlier typed text is not kept in them.
	 */
	private void initUI() {
		setContentView(R.layout.med_login);
		mUsernameText = (EditText) findViewById(R.id.username);
		mPasswordText = (EditText) findViewById(R.id.password);

		TextView button_login = (TextView) findViewById(R.id.button_login);
		button_login.setClickable(true);
		// All five buttons call this activity's onClick, which tells them apart by view id.
		button_login.setOnClickListener(this);
		TextView guest_login = (TextView) findViewById(R.id.button_guest_login);
		guest_login.setClickable(true);
		guest_login.setOnClickListener(this);
		TextView button_register = (TextView) findViewById(R.id.button_register);
		button_register.setClickable(true);
		button_register.setOnClickListener(this);
		TextView button_forget_password = (TextView) findViewById(R.id.button_forget_password);
		button_forget_password.setClickable(true);
		button_forget_password.setOnClickListener(this);
		TextView button_guest_search = (TextView) findViewById(R.id.button_guest_quick_search);
		button_guest_search.setClickable(true);
		button_guest_search.setOnClickListener(this);
	}

	private void initSystem() {
		// initial folders
		MedUtil.initialFolders();
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.button_login:
			mUsername = mUsernameText.getText().toString().trim();
			mPassword = mPasswordText.getText().toString().trim();
			// Both values are trimmed first, so input made only of spaces counts as empty and
			// shows the toast.
			if (mUsername.equals("") || mPassword.equals("")) {
				Toast.makeText(this, R.string.emptynameorpassword, Toast.LENGTH_LONG).show();
				break;
			}

			if (!xUtil.isNetworkConnected(this)) {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			}

			// The keyboard is hidden through the username field's window token while that field is
			// still on screen, before setContentView swaps in the cover page.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mUsernameText.getWindowToken(), 0);				
			setContentView(R.layout.med_cover_page);
			// The login request goes out only after the 2 s cover page. Its result arrives as
			// message LOGIN, which rebuilds the form on failure.
			mSplashHandler.postDelayed(new Runnable() {
				public void run() {
					medController.login(mUsername, mPassword);
				}
			}, 2000);
			break;		
		case R.id.button_guest_login:
			// Stores INVALID_PAT_ID both persistently and in mPatId before the main screen opens.
			// Unlike the non-guest start-up path, launch_service is not called here.
			UserInfoManager.getInstance(this).setPatientID(MedConst.INVALID_PAT_ID);
			mPatId = MedConst.INVALID_PAT_ID;
			setContentView(R.layout.med_cover_page);
			mSplashHandler.postDelayed(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(Med2LoginActivity.this, Med2MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 2000);
			break;
		case R.id.button_guest_quick_search:
			if (!xUtil.isNetworkConnected(this)) {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			}
			showGuestQuickSearchDialog();

			break;
		case R.id.button_register:
			if (!xUtil.isNetworkConnected(this)) {
				toast(R.string.network_error_when_register);
				break;
			} else {
				Intent intent = new Intent(this, MedRegisterActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.button_forget_password:
			// Only the username is required here; the password field may be empty. The username is
			// passed to the next screen as the "username" extra.
			mUsername = mUsernameText.getText().toString().trim();
			if (mUsername.equals("")) {
				Toast.makeText(this, R.string.emptyusername, Toast.LENGTH_LONG).show();
				break;
			}
			if (!xUtil.isNetworkConnected(this)) {
				toast(R.string.network_error_when_retrieve_password);
				break;
			} else {
				Intent intent = new Intent(this, MedRetrievePassword.class);
				intent.putExtra("username", mUsername);
				startActivity(intent);
				break;
			}
		default:
			break;
		}
		
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields the same broadcast PendingIntent on every
	 * call. Each call therefore replaces the earlier alarm through setRepeating instead of adding
	 * a second one. This method runs both at start-up and after a successful login.
	 */
	private void setServiceAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, MedAlarmReceiver.class);
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The alarm repeats every SERVICE_INTERVAL, two hours. The first run is about 5 s from now.
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (int) (SystemClock.elapsedRealtime() + 5 * 1000), MedConst.SERVICE_INTERVAL,
				pendIntent);

	}

	/**
	 * Sends three separate intents, one action each: report, health tip and updated order. It then
	 * schedules the repeating alarm.
	 */
	private void launch_service() {
		Intent intent_get_noti = new Intent(this, MedService.class);
		intent_get_noti.setAction(MedService.ACTION_GET_REPORT);

		startService(intent_get_noti);
		Intent intent_get_health_tip = new Intent(this, MedService.class);
		intent_get_health_tip.setAction(MedService.ACTION_GET_HEALTH_TIP);

		startService(intent_get_health_tip);
		Intent intent_get_updated_order = new Intent(this, MedService.class);
		intent_get_updated_order.setAction(MedService.ACTION_GET_UPDATED_ORDER);
		startService(intent_get_updated_order);
		setServiceAlarm(getApplicationContext());
	}

	/**
	 * Stores the ID in the private preferences file under SHARE_SESSION_ID; commit() writes
	 * synchronously on the calling thread.
	 */
	private void updateSessonId(int sessionID) {
		SharedPreferences sp = getSharedPreferences(MedConst.SHARE_PERF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(MedConst.SHARE_SESSION_ID, sessionID);
		editor.commit();
	}

	private void showGuestQuickSearchDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.med_guest_quick_search_dialog, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText)promptsView.findViewById(R.id.editUserInput);

		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					String recordId = userInput.getText().toString();
					recordId = recordId.trim();
					mGuestRecordId = recordId;
					// A blank or all-space entry trims to "", so the dialog just closes and no
					// search or processing dialog starts.
					if (recordId.length() > 0) {
						medController.searchGuestLabReport(recordId);
						showProcessingDialog();							
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		// Opens the keyboard as soon as the dialog appears, ready for the record id.
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Picks one of three outcomes. A name with a login id means the patient is registered, and
	 * only OK is offered. A name without a login id means the patient is not registered, and
	 * Register is offered. An empty name means nothing was found, and Register is offered too.
	 */
	private void showGuestSearchResultDialog(String patName, String patLoginId) {
		String alertMessage;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.search_result);
		
		if (patName.length() > 0) {
			// Check whether patient is registered or not
			if (patLoginId.length() > 0) {
				alertMessage = String.format(getResources().getString(R.string.guest_search_found_registered), patName, patLoginId);

				alertDialogBuilder.setMessage(alertMessage).
				setCancelable(false).
				setPositiveButton(getResources().getString(R.string.ok), null);
			}
			else {
				// The message uses the record id typed in the search dialog, since no login id
				// exists to show.
				alertMessage = String.format(getResources().getString(R.string.guest_search_found_no_registered), patName, mGuestRecordId);

				alertDialogBuilder.setMessage(alertMessage)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.button_register),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent intent = new Intent(Med2LoginActivity.this, MedRegisterActivity.class);
						startActivity(intent);
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
			}
		}
		else {
			alertMessage = String.format(getResources().getString(R.string.guest_search_found_no), mGuestRecordId);

			alertDialogBuilder.setMessage(alertMessage)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.button_register),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent intent = new Intent(Med2LoginActivity.this, MedRegisterActivity.class);
					startActivity(intent);
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
		}
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	protected void handleMsg(Message msg) {
		// Handles three controller replies; any other msg.what is ignored here.
		switch (msg.what) {
		case MedController.LOGIN: {
			// login finished
			boolean loginSuccess = false;

			// A request counts as successful only when arg1 is 0 and "success" is true. If
			// "result" is missing, getJSONObject throws before loginSuccess is set, so the login
			// fails.
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) (msg.obj);
				if (jso != null) {
					try {
						if (jso.getBoolean("success")) {
							JSONObject result = jso.getJSONObject("result");
							if (result != null) {
								UserInfoManager.getInstance(this).setUserInfo(result);
							}
							loginSuccess = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// break skips dismissProcessingDialog and initUI, because this activity is
				// finishing.
				if (loginSuccess) {
					launch_service();
					Intent intent = new Intent();
					intent.setClass(this, Med2MainActivity.class);
					startActivity(intent);
					finish();
					break;
				}
				// On failure the stored session becomes -1 and the patient ID 0, the same reset as
				// in the arg1 error branch below.
				UserInfoManager.getInstance(this).setSessionId(-1);
				UserInfoManager.getInstance(this).setPatientID(0);
				toast(R.string.login_failed);
			} else {
				UserInfoManager.getInstance(this).setSessionId(-1);
				UserInfoManager.getInstance(this).setPatientID(0);
				toast(R.string.login_failed);
			}
			dismissProcessingDialog();
			initUI();
		}
			break;
		case MedController.LOGIN_SESSION: {
			// loginSuccess is set before session_id is read. A missing key throws, and the catch
			// sets it back to false, so the form is rebuilt. Only a nonzero arg1 shows the failure
			// toast.
			boolean loginSuccess = false;
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) (msg.obj);
				if (jso != null) {
					try {
						if (jso.getBoolean("success")) {
							loginSuccess = true;
							JSONObject result = jso.getJSONObject("result");
							if (result != null) {
								int sessionId = result.getInt("session_id");
								UserInfoManager.getInstance(this).setSessionId(sessionId);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						loginSuccess = false;
					}
				}
			} else {
				toast(R.string.login_failed);
			}
			dismissProcessingDialog();
			if (loginSuccess) {
				Intent intent = new Intent();
				intent.setClass(this, Med2MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				UserInfoManager.getInstance(this).setSessionId(-1);
				UserInfoManager.getInstance(this).setPatientID(0);
				initUI();
			}
		}
			break;
		case MedController.GET_GUEST_LAB_REPORT: {
			// guest search finished
			String patName = "";
			String patLoginId = "";
			JSONObject jso = (JSONObject) (msg.obj);
			if (jso != null) {
				try {
					if (jso.getBoolean("success")) {
						JSONObject result = jso.getJSONObject("result");
						if (result != null) {
							patName = result.getString("pat_name");
							patLoginId = result.getString("login_id");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			showGuestSearchResultDialog(patName, patLoginId);
			dismissProcessingDialog();
		}
			break;
		}
	}
}
