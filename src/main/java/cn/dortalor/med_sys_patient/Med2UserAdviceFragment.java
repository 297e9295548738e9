/*
 * Sends patient feedback. On submit it requires non-blank advice text, then passes the patient id
 * with the trimmed email and advice to medController.submitUserAdvice. It shows the thank-you
 * toast and clears both fields at once, without waiting for the server. handleMsg later handles
 * SUBMIT_USER_ADVICE and speaks only when that reply is a failure.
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
 * Feedback screen. Only the advice text is required, and the email may be left blank. The server
 * reply arrives as message SUBMIT_USER_ADVICE.
 */
@SuppressLint("NewApi")
public class Med2UserAdviceFragment extends Med2BaseFragment
{
    /**
     * This tag has the same text as the password fragment's tag, so log lines from the two screens
     * cannot be told apart by tag.
     */
    private static final String TAG = "Med2UpdatePasswordFragment";

    private EditText editEmail;
    private EditText editAdvice;
    
    /**
     * Set in onCreateView and sent with each submission.
     */
    private int mPatId;
    
    public static Med2UserAdviceFragment create()
    {
        return new Med2UserAdviceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View contain = inflater.inflate(R.layout.med_user_advice_fragment, null);
        setTitleText(contain, R.string.user_advice);
        editEmail = (EditText)contain.findViewById(R.id.editEmail);
        editAdvice = (EditText)contain.findViewById(R.id.editAdvice);
        
        // Final so that the anonymous listener can capture it; it is not kept as a field.
        final TextView tvButtonSubmit = (TextView)contain.findViewById(R.id.button_ok);
        
        mPatId = UserInfoManager.getInstance(mContext).getPatientID();

        tvButtonSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Advice made only of whitespace trims to "" and counts as empty.
                if (editAdvice.getText().toString().trim().equals(""))
                {
                    editAdvice.setError(getString(R.string.user_advice_empty));
                    editAdvice.requestFocus();
                }
                else
                {
                    editAdvice.setError(null);

                    // The email is trimmed and sent even when blank, so an empty string is a valid
                    // value here.
                    medController.submitUserAdvice(mPatId, editEmail.getText().toString().trim(), editAdvice.getText().toString().trim());
                    toast(R.string.favor_finished);
                    // Both fields are cleared right after the request is handed off, which leaves
                    // the form ready for another entry.
                    editEmail.setText("");
                    editAdvice.setText("");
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
     * Success is silent here because the thank-you was already shown on submit. Only a failed
     * SUBMIT_USER_ADVICE reply (non-zero arg1, null obj, false or missing "success") shows a toast.
     * Returns true only for SUBMIT_USER_ADVICE.
     */
    @Override
    public boolean handleMsg(Message msg)
    {
        boolean handled = false;
        boolean success = false;
        // Any other message code leaves handled false.
        switch (msg.what)
        {
        case MedController.SUBMIT_USER_ADVICE:
            xUtil.log(TAG, "msg.arg1 = " + msg.arg1);
            if (msg.arg1 == 0)
            {
                final JSONObject jso = (JSONObject) msg.obj;
                if (jso != null)
                {
                    try
                    {
                        if (jso.getBoolean("success"))
                        {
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
                // One network_error toast covers a non-zero arg1, a null obj, a false or missing
                // "success" and a parse error alike.
                toast(R.string.network_error);
            }
            handled = true;
            break;
        }

        return handled;
    }
    
}
