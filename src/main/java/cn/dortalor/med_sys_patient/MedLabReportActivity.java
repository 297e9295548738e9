/*
 * Lists the patient's lab reports and marks a report read once it is opened. onCreate asks
 * MedController for the reports matching the patient and the "status" extra, and shows a
 * processing dialog. handleMsg takes the GET_LABREPORT reply, stores it in LabReportManager and
 * binds a new adapter, or shows the no-report text when the result is an object with count 0.
 * Tapping a row opens the report's URL and sends a status update. The UPDATE_LABREPORT reply to
 * that update sets the local status and redraws the rows. The adapter takes its rows from
 * LabReportManager's list.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dortalor.util.xUtil;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedLabReportActivity extends MedBaseActivity  implements View.OnClickListener , AdapterView.OnItemClickListener {
	
	static final boolean DEBUG = false;
	private static final String TAG = "MedLabReportActivity";

	private TextView tvButtonCancel;
	
	private ListView mReportListView = null;
	private TextView tvNoReport;
	
	LabReportListAdapter mAdapter;
	
	/**
	 * Id of the most recently opened report. The UPDATE_LABREPORT branch reads it to know which
	 * local entry to update.
	 */
	private int mUpdateId;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_labreport_list);

		
		mReportListView = (ListView)findViewById(R.id.labreportlistView);
		mReportListView.setOnItemClickListener(this);
		
		this.setTitleText(R.string.my_reports);
		tvButtonCancel = (TextView)findViewById(R.id.button_cancel);
		tvButtonCancel.setOnClickListener(this);
		tvButtonCancel.setClickable(true);
		
		tvNoReport = (TextView)findViewById(R.id.found_no_report);
		
		Intent intent = getIntent();
		// -1 when the caller gave no status. The value is passed to getLabReport unchanged.
		int status = intent.getIntExtra("status", -1);
		
        int patientID = UserInfoManager.getInstance(this).getPatientID();
        // Made before the list is filled: making it reads the stored reports and clears the list
        // when none are stored, which the getInstance(this) of the UPDATE_LABREPORT reply must not
        // do.
        LabReportManager.getInstance(this);
        
        // The dialog shown next is dismissed in handleMsg when message GET_LABREPORT arrives.
        medController.getLabReport(patientID, status);
        showProcessingDialog();
        
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		Log.d(TAG, "position = "+position+ " id = "+id);
		
		// The row position indexes LabReportManager's list directly, which is the same order the
		// adapter draws.
		LabReport labReport = LabReportManager.getInstance().get(position);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The report URL is handed to whichever app handles ACTION_VIEW for it.
		Uri content_url = Uri.parse(labReport.getUrl() );
		intent.setData(content_url);
		startActivity(intent);
		

		// Kept so the UPDATE_LABREPORT reply can update the same report's local status.
		mUpdateId = labReport.getId();
		medController.updateReportStatus(mUpdateId, MedConst.REPORT_READ);
		
	}





	@Override
	public void handleMsg(Message msg)
	{
		switch (msg.what)
		{
		case MedController.GET_LABREPORT:

			Log.d(TAG, "msg.arg1 = " + msg.arg1);
			// Only arg1 0 with a non-null body is parsed. Every GET_LABREPORT reply still dismisses
			// the dialog.
			if (msg.arg1 == 0 && msg.obj != null)
			{
				try
				{
					JSONObject jso = (JSONObject)msg.obj;
					if (jso.getBoolean("success"))
					{
						// optJSONArray gives null when "result" is not an array, which leads to
						// the object form checked in the else branch.
						JSONArray reportArr = jso.optJSONArray("result");
						if (reportArr != null)
						{
							LabReportManager.setLabReports(reportArr);
							
							tvNoReport.setVisibility(View.GONE);
							
							// A new adapter is bound on each reply, so it reads the list that was
							// just stored.
							mAdapter = new LabReportListAdapter(this);
							mReportListView.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();
							mReportListView.setVisibility(View.VISIBLE);
						}
						else
						{
							JSONObject jobj = jso.optJSONObject("result");
							if (jobj != null)
							{
								int count = jobj.getInt("count");
								if (count == 0)
								{
									// An object result with count 0 means there are no reports, so
									// the stored list is cleared and the empty text replaces the
									// list. Any other count leaves the views as they were.
									LabReportManager.setLabReports(null);
									tvNoReport.setVisibility(View.VISIBLE);
									mReportListView.setVisibility(View.GONE);
								}
							}
						}
					}
				} 
				catch (Exception e)
				{
					// A missing "success" key or a body that is not a JSONObject ends up here. The
					// dialog is still dismissed below.
					e.printStackTrace();
				}
			}

			dismissProcessingDialog();
			break;
			
		case MedController.UPDATE_LABREPORT:

			Log.d(TAG, "msg.arg1 = " + msg.arg1);
			if (msg.arg1 == 0 && msg.obj != null)
			{
				try
				{
					JSONObject jso = (JSONObject)msg.obj;
					if (jso.getBoolean("success"))
					{
						
						// updateStatus tells whether the local entry changed. Only then are the
						// rows redrawn, and only if an adapter has been bound.
						if (LabReportManager.getInstance(this).updateStatus(mUpdateId, MedConst.REPORT_READ)) 
						{
							if (mAdapter != null)
							{
								mAdapter.notifyDataSetChanged();
							}
						}
					}
					
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			dismissProcessingDialog();
			break;
		
		}
	}
	
	class LabReportListAdapter extends BaseAdapter
	{
		
		/**
		 * Taken when the adapter is built. getItem and getView read rows from this list, while
		 * getCount asks LabReportManager again each time.
		 */
		ArrayList<LabReport> labReportList = LabReportManager.getInstance();
		
		Context context;
		
		public LabReportListAdapter(Context c)
		{
			context = c;
		}
		
		@Override
		public int getCount()
		{
			return LabReportManager.getInstance().size();
			
		}

		@Override
		public LabReport getItem(int position)
		{
			xUtil.log("get " + position + " : "
					+ labReportList.get(position).toString());
			return labReportList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			int infoID;
			
			LayoutInflater inflater=LayoutInflater.from(context);
			LabReport labReport = labReportList.get(position);
			
			// Unread reports get their own row layout, and every other status uses the read
			// layout.
			if(labReport.getStatus() == MedConst.REPORT_UNREAD)
			{
				infoID = R.layout.med_lab_report_list_unread_view;
			}
			else
			{
				infoID = R.layout.med_lab_report_list_read_view;
			}

			// Each call inflates a fresh row from the layout chosen above.
			View itemView=inflater.inflate(infoID, null);
			
			TextView tvDate = (TextView)itemView.findViewById(R.id.date);

			
			DateFormat df = DateFormat.getDateInstance();
			StringBuffer sb = new StringBuffer("");
			
			// Appends the date in the default locale's date format. The FieldPosition only records
			// where that field lies and does not change the text.
			df.format(labReport.getDate(), sb, new FieldPosition(DateFormat.DAY_OF_YEAR_FIELD));

			tvDate.setText(sb);
			
			return itemView;
		}

	}
	

	
}
