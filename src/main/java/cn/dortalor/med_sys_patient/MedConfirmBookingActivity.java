/*
 * Confirmation screen for a booking. It reads the date, half-day, doctor id and expert flag from
 * the intent extras. It checks the local order lists for a clashing order, and if one exists it
 * shows which kind and disables submit. Submit sends the order and shows a progress dialog. A
 * successful SUBMIT_ORDER reply opens the order list with "update" set, broadcasts
 * ACTION_ADD_ORDER_DONE and closes this screen.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MedConfirmBookingActivity extends MedBaseActivity implements
        View.OnClickListener
{

    private static final String TAG = "MedConfirmBooking";
    private static final boolean DEBUG = false;

    private TextView tvButtonSubmit;
    private TextView tvButtonCancel;

    /**
     * The "date" extra is required: when it is absent mDate stays null, and Calendar.setTime(null)
     * in onCreate throws.
     */
    private Date mDate = null;
    private boolean mIsAM = true;
    /**
     * 0 is the fallback when the "docId" extra is missing; DocList.getItem(0) must still return a
     * doctor.
     */
    private int mDocId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.med_confirm_booking);
        
        setTitleText(R.string.confirm_booking_title);

        tvButtonSubmit = (TextView) findViewById(R.id.button_submit);
        tvButtonSubmit.setOnClickListener(this);
        tvButtonSubmit.setClickable(true);
        tvButtonCancel = (TextView) findViewById(R.id.button_cancel);
        tvButtonCancel.setOnClickListener(this);
        tvButtonCancel.setClickable(true);
        
        TextView tvOrderExisted = (TextView)findViewById(R.id.order_existed);
        TextView tvConfirmedHint = (TextView)findViewById(R.id.confirm_booking_hint);

        TextView tvDoctor = (TextView) findViewById(R.id.doctor);
        TextView tvDate = (TextView) findViewById(R.id.date);

        TextView tvExpert = (TextView) findViewById(R.id.expert);

        Intent i = getIntent();
        mDate = (Date)i.getSerializableExtra("date");
        mIsAM = i.getBooleanExtra("isam", true);
        mDocId = i.getIntExtra("docId", 0);
        int expert = i.getIntExtra("expert", 0);

        // Check whether the appointment exists before.
        boolean isExistedConfirmed = PatientOrderList.isExisted(mDocId, mDate, mIsAM, PatientOrder.CONFIRMED);
        // Checked in the same way as the confirmed list, but against the pending list.
        boolean isExistedPending = PatientOrderList.isExisted(mDocId, mDate, mIsAM, PatientOrder.PENDING);
        // Matches any order on the same date and half-day, for any doctor.
        boolean isExistedTheDate = PatientOrderList.isExistedDate(mDate, mIsAM);
        // Only one message is shown, chosen by priority: confirmed, then pending, then another
        // order on that half-day. If both a confirmed and a pending order exist, the confirmed
        // text wins.
        if(isExistedConfirmed)
        {
        	tvOrderExisted.setText(R.string.confirmed_order_existed);
        }
        else if(isExistedPending)
        {
        	tvOrderExisted.setText(R.string.pending_order_existed);
        }
        else if(isExistedTheDate)
        {
        	tvOrderExisted.setText(R.string.dup_order_on_date_existed);
        }
        
        // Any clash swaps the hint for the clash message and disables submit, so the details
        // remain visible but cannot be booked.
        if(isExistedConfirmed || isExistedPending || isExistedTheDate)
        {
        	tvConfirmedHint.setVisibility(View.GONE);
        	tvOrderExisted.setVisibility(View.VISIBLE);
        	tvButtonSubmit.setEnabled( false );
        }
        
        // The doctor must be in DocList; a null result throws on getName.
        DoctorInfo docInfo = DocList.getItem(mDocId);
        String doctorName = docInfo.getName();
        String docDesc = docInfo.getResume();
        int i_am_pm = mIsAM ? R.string.am : R.string.pm;
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDate);
        Resources res = getResources();
        {
            StringBuffer buffer = new StringBuffer("");
            DateFormat df = DateFormat.getDateInstance();
            // The FieldPosition only receives where that field lands; the full date is still
            // written in the default locale's date style.
            df.format(mDate, buffer, new FieldPosition(DateFormat.DAY_OF_YEAR_FIELD));
    
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives an index from 0 to 6.
            // For example, Wednesday is 4, which gives index 3 in WeekDayArray.
            String strDate = buffer.toString()
                    + ","
                    + res.getString(MedConst.WeekDayArray[cal
                            .get(Calendar.DAY_OF_WEEK) - 1]) + ",";
            
            // With a null name the date, doctor and expert views keep their layout defaults, but
            // the resume below is still set.
            if (doctorName != null)
            {
                String am = res.getString(i_am_pm);
                String content = String.format(
                        res.getString(R.string.confirm_booking_date), strDate,
                        am);
                tvDate.setText(content);
    
                content = String.format(
                        res.getString(R.string.confirm_booking_doctor),
                        doctorName);
                tvDoctor.setText(content);
                
                // Only an "expert" extra of 1 shows the marker; when the extra is absent it
                // defaults to 0.
                if (expert == 1)
                {
                    tvExpert.setVisibility(View.VISIBLE);
                }
    
            }
        }
        TextView resumeTextview = (TextView) findViewById(R.id.introduction);
        resumeTextview.setText(docDesc);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.button_submit:
            // The patient id is read at submit time, not at creation.
            int patId = UserInfoManager.getInstance(this).getPatientID();
            medController.submitOrder(mDocId, mDate, mIsAM, patId);
            // The dialog stays up until the SUBMIT_ORDER reply arrives, and it is dismissed for
            // every outcome of that reply.
            showProcessingDialog();
            break;
        case R.id.button_cancel:
            finish();
            break;
        }
    }

    @Override
    public void handleMsg(Message msg)
    {
        switch (msg.what)
        {
        case MedController.SUBMIT_ORDER:
            Log.d(TAG, "msg.arg1 = "+msg.arg1);
            // A non-zero arg1 shows find_doc_list_failed. An arg1 of 0 with a null obj, or with
            // "success" false, shows nothing, and the screen stays open with the dialog closed.
            if(msg.arg1 == 0)
            {
            	if(msg.obj != null)
            	{
            		try
            		{
	            		JSONObject jso = (JSONObject)msg.obj;
	            		if(jso.getBoolean("success"))
	            		{
		            		// The "update" flag goes to MedOrderListActivity;
		            		// ACTION_ADD_ORDER_DONE reaches only receivers registered locally for
		            		// it, such as those in MedBaseActivity.
		            		Intent i = new Intent();
		            		i.putExtra("update", true);
			            	i.setClass(this, MedOrderListActivity.class);
			            	startActivity(i);
			            	LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MedConst.ACTION_ADD_ORDER_DONE));
			            	finish();
	            		}
	            		// Logged on both the success and the false-success path.
	            		xUtil.log(jso.toString());
            		}
            		catch(Exception e)
            		{
            			e.printStackTrace();
            		}
            	}
			}
			else
			{
				Toast.makeText(this, R.string.find_doc_list_failed, Toast.LENGTH_LONG).show();
			}
            dismissProcessingDialog();
            break;
        }
    }
}
