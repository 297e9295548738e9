/*
 * Shows the logged-in patient's profile and lets the patient edit it and send the changes back.
 * onCreateView binds the views, fills the birth date with today's date and locks every field, then
 * asks medController for the patient record. handleMsg fills the form from the GET_PATIENT_INFO
 * reply and keeps id type, patient type and phone for the upload. The right navigation button
 * toggles between Edit and Finish: Finish checks the ID length, asks for a password in a dialog,
 * and uploadChanges sends everything through updateProfile. The barcode field can also be filled
 * by Med2ScanCodeActivity, whose result is matched through the requester tag.
 */
package cn.dortalor.med_sys_patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.dortalor.util.CustomDialog;
import cn.dortalor.util.xUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Med2PersonalInfoFragment extends Med2BaseFragment
        implements View.OnClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "Med2PersonalInfoFragment";

    /**
     * editUsername is disabled by closeEdit but never re-enabled by startEdit, so the login id
     * stays read-only in both modes.
     */
    private EditText editUsername, editTextName, editTextEmail, editTextAddress,
            editTextPostcode, editTextID, editPhone, editBarcode;

    private ImageView iconScan;

    private TextView textViewBirth;

    private TextView tvButtonSubmit;

    private RadioGroup rgSex;

    /**
     * Created in setCurrentDateOnView, which onCreateView calls before any click can reach the
     * birth-date handler that passes it to DatePickerDialog.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener;

    /**
     * year, month and day seed the date picker; month is zero-based as in Calendar. They start at
     * today and follow each date picked, but loading the profile does not change them.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Shared by the scan-error dialog and the password dialog; each dialog's listener cancels
     * whichever dialog was shown last.
     */
    private CustomDialog popupDialog;

    /**
     * True between startEdit and closeEdit; decides whether the right navigation button starts
     * editing or submits.
     */
    private boolean mInEdit = false;

    private String mDialogPassword;

    /**
     * Used to fetch the profile on creation and to fetch it again after a failed update.
     */
    private int mPatId;

    /**
     * Filled from the server reply. mIdType and mPatType have no input field and go back to
     * updateProfile unchanged; the phone that gets uploaded is read from editPhone.
     */
    private String mPhone;
    private String mIdType;
    private String mPatType;

    public Med2PersonalInfoFragment() {
    }

    public static Med2PersonalInfoFragment create() {
        return new Med2PersonalInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.med_person_info_fragment, null);

        setTitleText(v, R.string.personal_info);

        editUsername = (EditText) v.findViewById(R.id.editTextUserName);
        editTextName = (EditText) v.findViewById(R.id.editTextName);
        editTextEmail = (EditText) v.findViewById(R.id.editEmail);
        editTextAddress = (EditText) v.findViewById(R.id.editAddress);
        editTextPostcode = (EditText) v.findViewById(R.id.editPostCode);
        textViewBirth = (TextView) v.findViewById(R.id.TextViewBirth);
        editTextID = (EditText) v.findViewById(R.id.editID);
        editPhone = (EditText) v.findViewById(R.id.editMobilenNumber);
        editBarcode = (EditText) v.findViewById(R.id.editRecordId);
        rgSex = (RadioGroup) v.findViewById(R.id.sexRadioGroup);

        iconScan = (ImageView) v.findViewById(R.id.iconScan);

        // Every text change re-enables the submit button; editBarcode has no watcher.
        editUsername.addTextChangedListener(this);
        editTextName.addTextChangedListener(this);
        editTextEmail.addTextChangedListener(this);
        editTextAddress.addTextChangedListener(this);
        editTextPostcode.addTextChangedListener(this);
        textViewBirth.addTextChangedListener(this);
        editTextID.addTextChangedListener(this);
        editPhone.addTextChangedListener(this);

        // The scan icon is enabled only in edit mode, so a scan can only start while the fields
        // are editable.
        iconScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startScanCode();
            }
        });

        textViewBirth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new DatePickerDialog(mContext, datePickerListener, year, month, day).show();
            }
        });

        // The navigation bar's right button doubles as the Edit/Finish toggle handled in onClick.
        tvButtonSubmit = (TextView) v.findViewById(R.id.navigation_right_button);
        tvButtonSubmit.setClickable(true);
        tvButtonSubmit.setOnClickListener(this);
        tvButtonSubmit.setVisibility(View.VISIBLE);

        // tvButtonSubmit must already be bound here, since closeEdit sets its text; the fields
        // stay locked until the user taps Edit.
        setCurrentDateOnView();
        closeEdit();

        mPatId = UserInfoManager.getInstance(mContext).getPatientID();

        // The reply arrives in handleMsg as message GET_PATIENT_INFO.
        medController.getPatientInfo(mPatId);


        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Claims the result only when the request code is SCAN_CODE and the scanner echoed this
        // fragment's requester tag; returning false leaves the result for other handlers. A null
        // Intent gives a null requester and is not claimed.
        if (Med2ScanCodeActivity.SCAN_CODE == requestCode) {
            String requester = (null == data) ? null : data.getStringExtra("requester");

            if ((requester != null) && (requester.equals(SCAN_REQUESTER_NAME))) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The scanner sets the barcode extra whenever it returns RESULT_OK.
                        String barcode = data.getStringExtra("barcode").trim();
                        checkAndStoreBarcode(barcode);
                        break;

                    // The user chose to type the code, so focus moves to the barcode field, which
                    // is editable because scanning is only possible in edit mode.
                    case Med2ScanCodeActivity.RESULT_MANUAL_INPUT:
                        editBarcode.requestFocus();
                        break;

                    case Activity.RESULT_CANCELED:
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a three-button dialog whose buttons all share mScanErrortOnClickListener.
     */
    private void showBarcodeErrorDialog() {
        View dialogView = View.inflate(mContext, R.layout.med_scan_error_dialog, null);

        popupDialog = new CustomDialog(mContext, dialogView, R.style.Med_dialog);

        TextView dialogButtonCancel = (TextView) dialogView
                .findViewById(R.id.button_cancel);
        TextView dialogButtonScan = (TextView) dialogView
                .findViewById(R.id.button_scan);
        TextView dialogButtonManual = (TextView) dialogView
                .findViewById(R.id.button_manual);

        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setOnClickListener(mScanErrortOnClickListener);
        dialogButtonScan.setClickable(true);
        dialogButtonScan.setOnClickListener(mScanErrortOnClickListener);
        dialogButtonManual.setClickable(true);
        dialogButtonManual.setOnClickListener(mScanErrortOnClickListener);
        popupDialog.show();
    }

    private View.OnClickListener mScanErrortOnClickListener = new View.OnClickListener() {

        // The dialog is cancelled first, then the button id decides between scanning again,
        // focusing the barcode field, or doing nothing.
        public void onClick(View v) {
            popupDialog.cancel();
            switch (v.getId()) {
                case R.id.button_scan:
                    startScanCode();
                    break;

                case R.id.button_manual:
                    editBarcode.requestFocus();
                    break;

                case R.id.button_cancel:
                    break;
            }
        }
    };

    private void checkAndStoreBarcode(String barcode) {
        try {
            // Puts the scanned code into the barcode field, where uploadChanges later reads it.
            editBarcode.setText(barcode);
            editBarcode.requestFocus();
        } catch (NumberFormatException ne) {
            showBarcodeErrorDialog();
        }
    }

    /**
     * Sent with the scan intent and echoed back by Med2ScanCodeActivity so
     * onActivityResultFragment can recognise its own scans.
     */
    private final String SCAN_REQUESTER_NAME = "personalInfo";

    private void startScanCode() {
        Intent intent = new Intent(mContext, Med2ScanCodeActivity.class);
        intent.putExtra("requester", SCAN_REQUESTER_NAME);
        // Started from the host activity, so the result reaches the activity first; the requester
        // extra is what lets this fragment identify it.
        getActivity().startActivityForResult(intent, Med2ScanCodeActivity.SCAN_CODE);
    }


    /**
     * Reads every field trimmed except the birth date, which keeps the trailing space added by the
     * date formatting (for example "YYYY-03-05 "). Sex is sent as a byte, 0 for female and 1
     * otherwise.
     */
    private void uploadChanges() {
        String id = editTextID.getText().toString().trim();
        String name = editTextName.getText().toString().trim();
        String address = editTextAddress.getText().toString().trim();
        String postcode = editTextPostcode.getText().toString().trim();
        String email = editTextEmail.getText().toString().trim();
        String phone = editPhone.getText().toString().trim();
        String recordId = editBarcode.getText().toString().trim();
        String birthdate = textViewBirth.getText().toString();
        int sex = getSexFromRadioGroup();

        // The patient id is read again from UserInfoManager here instead of using mPatId.
        int patId = UserInfoManager.getInstance(mContext).getPatientID();

        medController.updateProfile(patId, mDialogPassword, name, (byte) sex
                , birthdate, phone, id, mIdType, mPatType, address
                , postcode, email, recordId);

        // Edit mode ends as soon as the request is sent. A failed update (message UPDATE_PROFILE)
        // reloads the profile.
        closeEdit();
    }

    /**
     * Only locks the fields; edited values stay on screen until the profile is loaded again.
     */
    private void discardChanges() {
        closeEdit();
    }

    /**
     * Unlocks every field except the username. The radio buttons are enabled one by one because
     * enabling a RadioGroup does not enable its children.
     */
    private void startEdit() {
        tvButtonSubmit.setText(R.string.finish);

        editTextName.setEnabled(true);
        editTextEmail.setEnabled(true);
        editTextAddress.setEnabled(true);
        editTextPostcode.setEnabled(true);
        textViewBirth.setEnabled(true);
        editTextID.setEnabled(true);
        editPhone.setEnabled(true);
        iconScan.setEnabled(true);
        editBarcode.setEnabled(true);

        rgSex.setEnabled(true);
        for (int i = 0; i < rgSex.getChildCount(); i++) {
            rgSex.getChildAt(i).setEnabled(true);
        }

        editTextName.requestFocus();
        mInEdit = true;
    }

    /**
     * The reverse of startEdit, which also locks the username field; it runs on creation, after an
     * upload and on cancel.
     */
    private void closeEdit() {
        tvButtonSubmit.setText(R.string.edit);

        editUsername.setEnabled(false);
        editTextName.setEnabled(false);
        editTextEmail.setEnabled(false);
        editTextAddress.setEnabled(false);
        editTextPostcode.setEnabled(false);
        textViewBirth.setEnabled(false);
        editTextID.setEnabled(false);
        editPhone.setEnabled(false);
        iconScan.setEnabled(false);
        editBarcode.setEnabled(false);

        rgSex.setEnabled(false);
        for (int i = 0; i < rgSex.getChildCount(); i++) {
            rgSex.getChildAt(i).setEnabled(false);
        }

        mInEdit = false;
    }

    /**
     * 0 checks Female; any other value, such as 1 or 2, checks Male.
     */
    private void setSexToRadioGroup(int sex) {
        RadioButton rb;

        switch (sex) {
            case 0:
                rb = (RadioButton) rgSex.findViewById(R.id.sexFemale);
                break;
            default:
                rb = (RadioButton) rgSex.findViewById(R.id.sexMale);
                break;
        }
        rb.setChecked(true);
    }

    /**
     * Returns 0 only when Female is checked; Male or no selection gives 1, mirroring
     * setSexToRadioGroup.
     */
    private int getSexFromRadioGroup() {
        final int id = rgSex.getCheckedRadioButtonId();
        return (id == R.id.sexFemale) ? 0 : 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_right_button:
                // In edit mode an ID shorter than 15 characters after trimming, including an empty
                // one, shows a toast and keeps editing. 15 or more opens the password dialog,
                // where the upload happens.
                if (mInEdit) {
                    String id = editTextID.getText().toString().trim();
                    if (id.length() < 15) {
                        toast(R.string.please_input_correct_id);
                    } else {
                        showInputDialog();
                    }
                } else {
                    startEdit();
                }
                break;
        }
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Any change re-enables the submit button.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        tvButtonSubmit.setEnabled(true);
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        tvButtonSubmit.setEnabled(true);
    }

    /**
     * Writes today's date as year-month-day with a zero-padded month and day and a trailing space:
     * month index 2 and day 5 become "03" and "05". It also creates the date-picker listener that
     * uses the same format.
     */
    public void setCurrentDateOnView() {

        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);// Calendar 月份从0开始，这里需要+1
        day = calendar.get(Calendar.DAY_OF_MONTH);

        String sMonth;
        String sDay;
        if ((month + 1) < 10) {
            sMonth = "0" + (month + 1);
        } else {
            sMonth = "" + (month + 1);
        }
        if (day < 10) {
            sDay = "0" + day;
        } else {
            sDay = "" + day;
        }

        textViewBirth.setText(new StringBuilder()
                .append(year).append("-")
                .append(sMonth).append("-")
                .append(sDay).append(" "));

        datePickerListener = new DatePickerDialog.OnDateSetListener() {


            // Stores the picked date so the next dialog opens on it, then writes it to the label
            // with the same padding and trailing space.
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;

                String sMonth;
                String sDay;
                if ((month + 1) < 10) {
                    sMonth = "0" + (month + 1);
                } else {
                    sMonth = "" + (month + 1);
                }
                if (day < 10) {
                    sDay = "0" + day;
                } else {
                    sDay = "" + day;
                }
                xUtil.log(TAG, new StringBuilder().
                        append(year).append("-")
                        .append(sMonth).append("-")
                        .append(sDay).toString());

                textViewBirth.setText(new StringBuilder()
                        .append(year).append("-")
                        .append(sMonth).append("-")
                        .append(sDay).append(" "));

            }
        };
    }

    /**
     * Both messages count as delivered only when arg1 is 0 and the JSON reply has success true.
     * Returns true for these two messages and false for all others.
     */
    @Override
    public boolean handleMsg(Message msg) {
        boolean handled = false;
        boolean success = false;
        switch (msg.what) {
            // patient info loaded
            case MedController.GET_PATIENT_INFO:
                handled = true;
                // Any failure (nonzero arg1, null reply, success false, or a JSONException from a
                // missing key) leaves success false and shows the failure toast. Fields set before
                // an exception keep their new values.
                if (0 == msg.arg1) {
                    JSONObject jso = (JSONObject) msg.obj;

                    try {
                        if (jso != null) {
                            if (jso.getBoolean("success")) {
                                JSONObject patient_info = jso.getJSONObject("result");
                                if (patient_info != null) {
                                    success = true;

                                    editUsername.setText(patient_info.getString("login_id"));
                                    editTextName.setText(patient_info.getString("name"));
                                    editTextEmail.setText(patient_info.getString("mail"));
                                    editTextPostcode.setText(patient_info.getString("post_code"));
                                    editTextAddress.setText(patient_info.getString("address"));
                                    textViewBirth.setText(patient_info.getString("birthdate"));

                                    String recordId = patient_info.getString("record_id");
                                    String idCode = patient_info.getString("id_code");

                                    // org.json returns a JSON null as the text "null", so these
                                    // two values become empty instead of showing that word.
                                    recordId = recordId.equalsIgnoreCase("null") ? "" : recordId;
                                    idCode = (idCode.equalsIgnoreCase("null")) ? "" : idCode;

                                    editTextID.setText(idCode);
                                    editBarcode.setText(recordId);

                                    setSexToRadioGroup(patient_info.getInt("sex"));
                                    tvButtonSubmit.setEnabled(true);

                                    // Kept for uploadChanges, which sends id type and patient type
                                    // back without a field to edit them.
                                    mIdType = patient_info.getString("id_type");
                                    mPhone = patient_info.getString("phone");
                                    editPhone.setText(mPhone);
                                    mPatType = patient_info.getString("pat_type");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                dismissProcessingDialog();
                if (!success) {
                    toast(R.string.process_failed);
                }
                break;

            // profile update result
            case MedController.UPDATE_PROFILE:
                handled = true;
                if (0 == msg.arg1) {
                    JSONObject jso = (JSONObject) msg.obj;

                    try {
                        if (jso != null) {
                            if (jso.getBoolean("success")) {
                                toast(R.string.update_profile_success);
                                success = true;
                                // On success the cached name and barcode are taken from the fields
                                // as they are now.
                                UserInfoManager.getInstance(getActivity())
                                               .setName(editTextName.getText().toString().trim());
                                UserInfoManager.getInstance(getActivity())
                                               .setBarCode(editBarcode.getText().toString().trim());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // On failure the profile is requested again, and its GET_PATIENT_INFO reply
                // overwrites the unsaved edits.
                if (!success) {
                    toast(R.string.process_failed);
                    medController.getPatientInfo(mPatId);
                }
                break;

            default:
                break;
        }
        // Runs for every message, including ones this fragment does not handle.
        dismissProcessingDialog();
        return handled;
    }

    /**
     * The password typed here is read by mInputPasswordOnClickListener and sent with the profile
     * update.
     */
    protected void showInputDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.med_input_password_dialog, null);

        popupDialog = new CustomDialog(mContext, textEntryView, R.style.Med_dialog);

        TextView dialogButtonOk = (TextView) textEntryView
                .findViewById(R.id.button_ok);
        dialogButtonOk.setClickable(true);
        dialogButtonOk.setOnClickListener(mInputPasswordOnClickListener);

        TextView dialogButtonCancel = (TextView) textEntryView
                .findViewById(R.id.button_cancel);
        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setOnClickListener(mInputPasswordOnClickListener);

        popupDialog.show();
    }

    private View.OnClickListener mInputPasswordOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.button_ok:
                    // If the dialog has no password field, an empty password is sent.
                    final EditText ev = (EditText) popupDialog.findViewById(R.id.password);
                    if (ev != null) {
                        mDialogPassword = ev.getText().toString();
                    } else {
                        mDialogPassword = "";
                    }

                    uploadChanges();

                    break;

                case R.id.button_cancel:
                    // Cancel locks the fields without sending anything.
                    discardChanges();
                    break;
            }

            // Closes the dialog whichever button was pressed.
            popupDialog.cancel();
        }
    };
}
