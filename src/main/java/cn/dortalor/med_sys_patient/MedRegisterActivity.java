/*
 * Registers a new patient account from a form of account, contact and record fields. Two clicks
 * drive the flow. The code button checks the form, locks the mobile field, asks for an SMS code
 * and starts a one-second countdown. The register button checks the form again, then looks up the
 * username, and only a "not found" reply sends the registration. Controller replies and timer
 * ticks all arrive in handleMsg, keyed on msg.what. The record id is typed in or filled from a
 * scanner activity through onActivityResult.
 */
package cn.dortalor.med_sys_patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MedRegisterActivity extends MedBaseActivity implements View.OnClickListener {
	private final static String TAG = "MedRegisterActivity";

	/**
	 * Sent as the "requester" extra to the scanner, and checked again on return, so only results
	 * tagged with this value fill the record field.
	 */
	private final String SCAN_REQUESTER_NAME = "register";

	private EditText editTextUserName;
	private EditText editTextPassword;
	private EditText editTextConfirmPassword;
	private EditText editTextMobile;
	/**
	 * year, month and day hold the last date picked, with month zero-based as DatePicker gives it.
	 */
	private int year;
	private int month;
	private int day;
	TextView textViewBirth;
	private RadioGroup radioGroupSex;
	private EditText editTextID;
	private EditText editActualName;
	private EditText editAddress;
	private EditText editPostcode;
	private EditText editEmail;
	private EditText editRecordId;
	private ImageView iconScan;

	/**
	 * The String and byte fields below are snapshots taken by populateInputs, and they are the
	 * values later passed to register.
	 */
	private String username;
	private String password;
	private String confirmPassword;
	private String name;
	private String mobile;
	private byte patType;
	private String birthdate;
	private byte sex;
	private String id;
	private String address;
	private String postcode;
	private String email;
	private String recordId;

	Context mContext = null;
	private boolean mUsernameUsed = false;
	private boolean mPhoneUsed = false;
	private TextView tvGetVeriCode;
	private Timer mTimer;
	/**
	 * Seconds left in the code countdown. It is reset to MedConst.VARIFICATION_VALID_DELAY at the
	 * start and at the end of each countdown.
	 */
	private int mSeconds;
	private EditText mVerificationCode;
	private boolean mGetVerificationCodeClicked = false;
	private boolean mRegisterClicked = false;
	Resources mRes;
	private String verificationCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_register);
		TextView tvTitle = (TextView) findViewById(R.id.navigation_title);
		tvTitle.setText(R.string.register_title);

		mContext = this;

		editTextUserName = (EditText) findViewById(R.id.editTextUserName);
		// This fires on both gaining and losing focus, and it looks up whatever is typed, even an
		// empty name. The reply is handled as message FIND_LOGINID.
		editTextUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String username = editTextUserName.getText().toString().trim();
				medController.find_username(username);
			}
		});
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);
		editActualName = (EditText) findViewById(R.id.editActualName);
		editTextMobile = (EditText) findViewById(R.id.editMobilenNumber);

		textViewBirth = (TextView) findViewById(R.id.TextViewBirth);

		radioGroupSex = (RadioGroup) findViewById(R.id.sexRadioGroup);
		// Male is preselected so one button is always checked. populateInputs maps anything other
		// than female to 1.
		RadioButton rb = (RadioButton) radioGroupSex.findViewById(R.id.sexMale);
		rb.setChecked(true);

		editTextID = (EditText) findViewById(R.id.editID);
		editAddress = (EditText) findViewById(R.id.editAddress);
		editPostcode = (EditText) findViewById(R.id.editPostcode);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editRecordId = (EditText) findViewById(R.id.editRecordId);
		iconScan = (ImageView) findViewById(R.id.iconScan);

		editRecordId.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The scanner opens automatically only when the field gains focus while empty, so
				// focusing a filled-in record id does not start a scan.
				if (hasFocus && editRecordId.getText().toString().length()==0) {
					startScanCode();
				}
			}
		});
		
		iconScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startScanCode();
			}
		});

		TextView button_register = (TextView) findViewById(R.id.buttonCreateAccount);
		button_register.setClickable(true);
		button_register.setOnClickListener(this);

		tvGetVeriCode = (TextView) findViewById(R.id.get_verification_code);
		tvGetVeriCode.setClickable(true);
		tvGetVeriCode.setOnClickListener(this);

		mVerificationCode = (EditText) findViewById(R.id.verification_code);

		mRes = getResources();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks so no UPDATE_SECOND messages are posted after the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_verification_code:
			// A code request also needs the full form to pass, not just the mobile number.
			populateInputs();
			if (staticInputsCheck()) {
				// The check is on trimmed length only, so any 11 characters pass here.
				if (mobile.length() != 11) {
					editTextMobile.setError(getString(R.string.register_username_err));
					editTextMobile.requestFocus();
				} else {
					if (!xUtil.isNetworkConnected(this)) {
						toast(R.string.network_error_when_register);
					} else {
						// The mobile field stays locked while the countdown runs, so the number the
						// code was sent to cannot change. Message UPDATE_SECOND unlocks it when the
						// count passes zero.
						editTextMobile.setEnabled(false);
						mGetVerificationCodeClicked = true;
						getVerificationCode();
					}
				}
			}
			break;

		case R.id.buttonCreateAccount:
			populateInputs();
			if (staticInputsCheck()) {
				// The code must be exactly 4 characters after trimming.
				if (verificationCode.length() != 4) {
					toast(R.string.please_input_verification_code);
				} else if (!xUtil.isNetworkConnected(this)) {
					toast(R.string.network_error_when_register);
				} else {
					// Registration itself is sent once the username lookup reports it as free
					medController.find_username(username);
					// This flag is read in the FIND_LOGINID handler, which sends the registration
					// and clears it.
					mRegisterClicked = true;
				}
			}
			break;

		default:
			break;

		}
	}

	/*
	 * Reads the current values of all input fields.
	 */
	private void populateInputs() {
		// Every text field is trimmed except birthdate, which keeps the trailing space added by
		// the date listener. staticInputsCheck and handleMsg read these fields, so this must run
		// before either one.
		username = editTextUserName.getText().toString().trim();
		password = editTextPassword.getText().toString().trim();
		confirmPassword = editTextConfirmPassword.getText().toString().trim();
		name = editActualName.getText().toString().trim();

		verificationCode = mVerificationCode.getText().toString().trim();
		id = editTextID.getText().toString().trim();
		patType = 0x01;
		birthdate = textViewBirth.getText().toString();
		// Female maps to 0 and any other checked id maps to 1.
		sex = (byte) (radioGroupSex.getCheckedRadioButtonId() == R.id.sexFemale ? 0 : 1);
		address = editAddress.getText().toString().trim();
		postcode = editPostcode.getText().toString().trim();
		email = editEmail.getText().toString().trim();
		recordId = editRecordId.getText().toString().trim();
		mobile = editTextMobile.getText().toString().trim();
	}

	/*
	 * The result of this method indicates if the inputs are valid or not.
	 */
	private boolean staticInputsCheck() {
		// Checks run in a fixed order and stop at the first failure: required fields, then record
		// id, then matching passwords, then minimum length. Each check that passes clears its
		// field's error. For example, "abc12" typed in both password fields passes the match but
		// fails the length, since 5 < 6.
		boolean ret = false;

		// Whichever of the four is empty, focus goes to the confirm-password field. Mobile, ID,
		// address, postcode and email are not required here.
		if (username.equals("") || password.equals("") || confirmPassword.equals("") || name.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.username_password_empty, Toast.LENGTH_LONG).show();
			editTextConfirmPassword.requestFocus();
			return ret;
		}

		if (recordId.equals("")) {
			editRecordId.setError(getString(R.string.no_barcode));
			editRecordId.requestFocus();
		} else {
			editRecordId.setError(null);
			if (!password.equals(confirmPassword)) {
				editTextConfirmPassword.setError(getString(R.string.password_not_match));
				editTextConfirmPassword.requestFocus();
			} else {
				editTextConfirmPassword.setError(null);
				// Length is measured after trimming, so surrounding spaces do not count toward the
				// 6.
				if (password.length() < 6) {
					editTextPassword.setError(getString(R.string.password_minlength_6));
					editTextPassword.requestFocus();
				} else {
					editTextPassword.setError(null);
					ret = true;
				}
			}
		}

		return ret;
	}

	private void startScanCode() {
		Intent intent = new Intent(mContext, Med2ScanCodeActivity.class);
		intent.putExtra("requester", SCAN_REQUESTER_NAME);
		// SCAN_CODE is the request code onActivityResult matches on.
		startActivityForResult(intent, Med2ScanCodeActivity.SCAN_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When data is null, requester stays null and the whole result is ignored. That includes a
		// cancel with no Intent, and the record field's error is left as it was.
		if (Med2ScanCodeActivity.SCAN_CODE == requestCode) {
			String requester;
			if (null == data) {
				requester = null;
			} else {
				requester = data.getStringExtra("requester");
			}

			if (null != requester && requester.equals(SCAN_REQUESTER_NAME)) {
				switch (resultCode) {
				case Activity.RESULT_CANCELED:
					editRecordId.requestFocus();
					break;
				case Activity.RESULT_OK:
					// The scanned text replaces whatever was in the field.
					String barcode = data.getStringExtra("barcode").trim();
					editRecordId.setText(barcode);
					editRecordId.requestFocus();
					break;
				// RESULT_MANUAL_INPUT gets the same handling as a cancel: focus returns to the
				// field and the text is unchanged.
				case Med2ScanCodeActivity.RESULT_MANUAL_INPUT:
					editRecordId.requestFocus();
					break;
				default:
					break;
				}
				// Any result tagged for this screen clears the record-id error, even a cancel that
				// leaves the field empty.
				editRecordId.setError(null);
			}
		}
	}

	private void getVerificationCode() {
		String mobile = editTextMobile.getText().toString().trim();
		medController.getVerificationCode(mobile, true);
		// Disabling the button keeps a second request and a second Timer from starting during the
		// countdown.
		tvGetVeriCode.setEnabled(false);
		mSeconds = MedConst.VARIFICATION_VALID_DELAY;
		tvGetVeriCode.setText(mRes.getString(R.string.get_verification_code) + "\n" + mSeconds);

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
		// The first tick fires at once and decrements before it displays. If the delay were 60,
		// the label shows 60, the first tick shows 59, a tick about 59 seconds later shows 0, and
		// the next tick makes it -1 and re-enables the button.
		mTimer.schedule(timerTask, 0, 1000);
		// The dialog is closed by the GET_VERICODE reply through the dismiss call at the end of
		// handleMsg.
		showProcessingDialog();
	}

	@Override
	public void handleMsg(Message msg) {
		// A reply counts as successful only when arg1 is 0, obj is a non-null JSONObject and its
		// "success" is true.
		boolean success = false;
		switch (msg.what) {
		case MedController.REGISTER:
			xUtil.log(TAG, "msg.arg1 = " + msg.arg1);
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) msg.obj;
				if (null != jso) {
					try {
						if (jso.getBoolean("success")) {
							// A missing "result" or "pat_id" throws JSONException, which is caught
							// below and ends in the failure toast.
							JSONObject patient_info = jso.getJSONObject("result");
							if (null != patient_info) {
								int patient_id = patient_info.getInt("pat_id");
								// Stored patient data is reset before the new id is written. The
								// barcode and name come from the last populateInputs snapshot.
								UserInfoManager.getInstance(this).resetPatientInfo();
								UserInfoManager.getInstance(this).setPatientID(patient_id);
								UserInfoManager.getInstance(this).setBarCode(recordId);
								UserInfoManager.getInstance(this).setName(name);
							}
							Intent intent = new Intent();
							intent.setClass(mContext, Med2MainActivity.class);
							mContext.startActivity(intent);
							toast(R.string.register_succeed);
							success = true;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			if (!success) {
				toast(R.string.process_failed);
			} else {
				// Finishing removes the form from the back stack once the main screen has started.
				finish();
			}
			break;

		case MedController.GET_VERICODE:
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) msg.obj;
				if (null != jso) {
					try {
						if (jso.getBoolean("success")) {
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
		case MedController.FIND_LOGINID:
			if (msg.arg1 == 0) {
				JSONObject jso = (JSONObject) msg.obj;
				if (null != jso) {
					try {
						if (jso.getBoolean("success")) {
							JSONObject result = jso.getJSONObject("result");
							// "found" true means the name is already taken. The error is shown,
							// and the pending register flag is cleared below.
							mUsernameUsed = result.getBoolean("found");
							if (mUsernameUsed) {
								editTextUserName.setError(getString(R.string.username_registered));
								editTextUserName.requestFocus();
							} else {
								editTextUserName.setError(null);
								if (mRegisterClicked) {
									// The values sent are those snapshotted at the register click,
									// so edits made while the lookup runs are not included.
									medController.register(username, password, name, patType, sex, birthdate, mobile,
											verificationCode, id, address, postcode, email, recordId);
									showProcessingDialog();
									mRegisterClicked = false;
									// The dialog stays until the registration's reply.
									return;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// A register click is spent on this lookup; a later one registers only on a new click.
			mRegisterClicked = false;
			break;
		case MedController.UPDATE_SECOND:
			mSeconds--;
			if (mSeconds >= 0) {
				tvGetVeriCode.setText(mRes.getString(R.string.get_verification_code) + "\n" + mSeconds);
			} else {
				tvGetVeriCode.setEnabled(true);
				tvGetVeriCode.setText(R.string.get_verification_code);
				// Stopping the Timer ends the ticks. The next code request creates a new Timer.
				mTimer.cancel();
				mSeconds = MedConst.VARIFICATION_VALID_DELAY;
				editTextMobile.setEnabled(true);
			}
			// A tick leaves the processing dialog to the reply it waits for.
			return;
		default:
			break;
		}
		// This runs for every reply, so any handled reply closes the processing dialog.
		dismissProcessingDialog();
	}

	public void onClickTVDateBirth(View v) {
		// The dialog always opens on 1 January 2000, not on the previously chosen date.
		DatePickerDialog datePicker = new DatePickerDialog(this, datePickerListener, 2000, Calendar.JANUARY, 1);
		datePicker.show();
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker dp, int year, int month, int day) {
			MedRegisterActivity.this.year = year;
			MedRegisterActivity.this.month = month;
			MedRegisterActivity.this.day = day;
			String sMonth = "";
			// Month is zero-based, so 1 is added, and month and day are padded to two digits. For
			// example, 5 March 2001 arrives as month 2 and becomes "2001-03-05 ".
			if (MedRegisterActivity.this.month + 1 < 10) {
				sMonth = "0" + (MedRegisterActivity.this.month + 1);
			} else {
				sMonth = "" + (MedRegisterActivity.this.month + 1);
			}
			String sDay = "";
			if (MedRegisterActivity.this.day < 10) {
				sDay = "0" + MedRegisterActivity.this.day;
			} else {
				sDay = "" + MedRegisterActivity.this.day;
			}

			// The trailing space stays in the text and is sent as part of birthdate, because
			// populateInputs does not trim it.
			textViewBirth.setText(new StringBuilder().append(MedRegisterActivity.this.year).append("-")
					.append(sMonth).append("-").append(sDay).append(" "));
		}

	};

}
