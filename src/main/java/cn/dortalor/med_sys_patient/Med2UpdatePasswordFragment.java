/*
 * Lets a patient change their password. The submit listener runs local checks in a fixed order and
 * stops at the first one that fails, marking that field. When every check passes, it hands the
 * patient id and the trimmed old and new passwords to medController.updatePassword. The result
 * comes back later through handleMsg, which shows one toast for it.
 */
package cn.dortalor.med_sys_patient;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dortalor.util.xUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password change screen. Input is checked locally, then sent through medController, and the reply
 * arrives in handleMsg as message UPDATE_PASSWORD.
 */
@SuppressLint("NewApi")
public class Med2UpdatePasswordFragment extends Med2BaseFragment
{
    /**
     * Log tag for the reply trace in handleMsg.
     */
    private static final String TAG = "Med2UpdatePasswordFragment";

    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editConfirmedPassowrd;
    private TextView tvButtonSubmit;
    
    /**
     * Read once per view creation in onCreateView and sent with every submit from that view.
     */
    private int mPatId;
    
    public static Med2UpdatePasswordFragment create()
    {
        return new Med2UpdatePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root is not attached here; the returned view is
        // attached by the caller.
        View contain = inflater.inflate(R.layout.med_update_password_fragment, null);
        setTitleText(contain, R.string.change_password);
        editOldPassword = (EditText)contain.findViewById(R.id.editOldPassword);
        editNewPassword = (EditText)contain.findViewById(R.id.editNewPassword);
        editConfirmedPassowrd = (EditText)contain.findViewById(R.id.editConfirmedPassowrd);
        
        tvButtonSubmit = (TextView)contain.findViewById(R.id.button_ok);
        
        // Taken from UserInfoManager when the view is built, not when the button is pressed.
        mPatId = UserInfoManager.getInstance(mContext).getPatientID();

        tvButtonSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks run in this order: old password empty, new equal to old, confirmation
                // mismatch, then new shorter than 6. So old "abc" with new "abc" reports
                // password_no_change even though it is also too short. Old "abc" with new and
                // confirm both empty passes the first three checks and fails on length.
                if(editOldPassword.getText().toString().trim().equals(""))
                {
                    editOldPassword.setError(getString(R.string.pin_code_err));
                    editOldPassword.requestFocus();
                }
                else if(editNewPassword.getText().toString().trim().equals(editOldPassword.getText().toString().trim()))
                {
                    editNewPassword.setError(getString(R.string.password_no_change));
                    editNewPassword.requestFocus();

                }
                else if (!editConfirmedPassowrd.getText().toString().trim().equals(editNewPassword.getText().toString().trim()))
                {
                    // The confirmation must equal the new password, both trimmed as it is sent.
                    editConfirmedPassowrd.setError(getString(R.string.password_not_match));
                    editConfirmedPassowrd.requestFocus();
                }
                else if(editNewPassword.getText().toString().trim().length() < 6)
                {
                    // The length is counted after trimming, so "  abcde " counts as 5 characters
                    // and is rejected.
                    editNewPassword.setError(getString(R.string.password_minlength_6));
                    editNewPassword.requestFocus();
                }
                else
                {
                    // The error marks on the old and confirmation fields are cleared before the
                    // request goes out.
                    editOldPassword.setError(null);
                    editConfirmedPassowrd.setError(null);

                    // Update the password
                    medController.updatePassword(mPatId, editOldPassword.getText().toString().trim(), editNewPassword.getText().toString().trim());

                }

            }
        });
        
        return contain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true only for UPDATE_PASSWORD, leaving other codes to the caller. Only arg1 == 0 with
     * a non-null JSON whose "success" is true counts as changed. A non-zero arg1, a null obj, a
     * false or missing "success", or a parse error all end in the failure toast, so each
     * UPDATE_PASSWORD reply shows exactly one toast.
     */
    @Override
    public boolean handleMsg(Message msg)
    {
        // handled stays false for any other message code, so the caller can process it.
        boolean handled = false;
        // Stays false unless the reply parses with "success" true, and that is the only path that
        // skips the failure toast below.
        boolean success = false;
        switch (msg.what)
        {
        case MedController.UPDATE_PASSWORD:
            xUtil.log(TAG, "msg.arg1 = " + msg.arg1);
            if (msg.arg1 == 0)
            {
                final JSONObject jso = (JSONObject) msg.obj;
                if (jso != null)
                {
                    try
                    {
                        // getBoolean throws JSONException when the key is missing or is not a
                        // boolean; the catch leaves success false.
                        if (jso.getBoolean("success"))
                        {
                            toast(R.string.password_changed);
                            success = true;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

            }

            if (!success)
            {
                toast(R.string.process_failed);
            }
            // Set for every UPDATE_PASSWORD reply, whatever its outcome.
            handled = true;
            break;
        }

        return handled;
    }
    
}
