/*
 * Shows one doctor's details and opens that doctor's schedule. onCreate reads the "doc_id" extra,
 * looks the doctor up in DocList and fills the name, title, address, resume and picture views. The
 * id is kept in mDocID so that onClick can pass it to MedScheduleActivity. The other button closes
 * the screen.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MedDocDetailActivity extends MedBaseActivity implements View.OnClickListener 
{
	final static boolean DEBUG = false;
	final static String TAG = "MedDocDetailActivity";
	private TextView tvButtonCancel;	
	private TextView tvButtonCalender;
	
	
	/**
	 * Doctor id from the launching intent. It is -1 when the extra is absent, and the calendar
	 * click checks for that before opening the schedule.
	 */
	private int mDocID = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.med_doctor_info_view);
        
        ((TextView)findViewById(R.id.navigation_title)).setText(R.string.clinic_info);
        
        tvButtonCancel = (TextView)findViewById(R.id.button_cancel);
        tvButtonCancel.setOnClickListener(this);
        tvButtonCancel.setClickable(true);

        tvButtonCalender = (TextView) findViewById(R.id.doc_calendar);
        tvButtonCalender.setOnClickListener(this);
        tvButtonCalender.setClickable(true);
       
        
        DoctorInfo docInfo = null; 
        // The window's root view, through which the four text views below are found.
        View rootView = this.findViewById(android.R.id.content).getRootView();
        
        Intent intent = getIntent();
        mDocID = intent.getIntExtra("doc_id", -1);
        docInfo = DocList.getItem(mDocID);
        
        
        TextView tv_Name = (TextView)rootView.findViewById(R.id.name);
        TextView tv_Title = (TextView)rootView.findViewById(R.id.title);
        TextView tv_Address = (TextView)rootView.findViewById(R.id.address);
        TextView tv_Resume = (TextView)rootView.findViewById(R.id.introduction);
        tv_Name.setText(docInfo.getName());
        tv_Title.setText(docInfo.getRole());
        tv_Address.setText(docInfo.getAddress());
        tv_Resume.setText(docInfo.getResume());

        ImageView docImageView = (ImageView)findViewById(R.id.doc_image);
        // MedUtil sets the image from the value that getPictureUrl returns for this doctor.
        MedUtil.setDoctorImageFromFile(docImageView, docInfo.getPictureUrl());

    }


	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.button_cancel:
			finish();
			break;
		case R.id.doc_calendar:
			// Only a real id opens the schedule. It is sent under the same "doc_id" key this
			// screen read, so MedScheduleActivity can read it the same way.
			if (mDocID != -1)
			{
				Log.d(TAG,"mDocID = " + mDocID);
				Intent intent = new Intent();
				intent.putExtra("doc_id", mDocID);
				intent.setClass(this, MedScheduleActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	
}
