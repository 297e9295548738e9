/*
 * Lists the doctors who still have room in one schedule slot and opens booking confirmation for
 * the one tapped. onCreate reads the slot's date and AM flag from the intent and requests
 * available doctors through medController. handleMsg keeps reply rows whose max_pat_num exceeds
 * reserved and whose doctor is already in DocList, then builds the list adapter from them through
 * getData. mDoctors links the two steps, since list positions index it in onItemClick; an
 * add-order-done broadcast closes the screen.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedSelectDoctorActivity extends MedBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "MedSelectDoctorActivity";
	static final boolean DEBUG = false;

	private ListView mDocListView = null;
	private TextView tvButtonCancel;

	private Date mDate = null;
	/**
	 * Defaults to true when the intent has no "isam" extra.
	 */
	private boolean mIsAM = true;
	
	/**
	 * One usable reply row: the doctor id plus the expert flag, which getData turns into a label
	 * when it equals 1.
	 */
	class AvailableDoctor {
		public int doc_id;
		public int expert;
		
		public AvailableDoctor(int docId, int expert) {
			this.doc_id = docId;
			this.expert = expert;
		}
	}
	/**
	 * Cleared and refilled on each successful reply; its order is the list's row order.
	 */
	private ArrayList<AvailableDoctor> mDoctors = new ArrayList<AvailableDoctor>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_select_doctor);

		mDocListView = (ListView) findViewById(R.id.doctorlistView);
		mDocListView.setOnItemClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.navigation_title);
		tv.setText(R.string.select_doctor_title);

		tvButtonCancel = (TextView) findViewById(R.id.button_cancel);
		tvButtonCancel.setOnClickListener(this);
		tvButtonCancel.setClickable(true);
		
		Intent intent = getIntent();
		mDate = (Date)intent.getSerializableExtra("date");
		mIsAM = intent.getBooleanExtra("isam", true);
		
		// The dialog shown here is dismissed at the end of handleMsg.
		medController.getAvailableDoctors(mDate, mIsAM);
		showProcessingDialog();
	}

	@Override
	protected void registerBroadcast(IntentFilter ifilter) {
		ifilter.addAction(MedConst.ACTION_ADD_ORDER_DONE);
	}
	
	@Override
	protected boolean onReceiveBroadcast(Context context, Intent intent) {
		boolean intentHandled = false;
		if (intent != null) {
			String action = intent.getAction();
			if (MedConst.ACTION_ADD_ORDER_DONE.equals(action)) {
                intentHandled = true;

                finish();
            }
		}
		return intentHandled;
	}


	/**
	 * Position indexes mDoctors directly, which holds because handleMsg adds only doctors present
	 * in DocList and getData drops only those missing from it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "position = " + position + " id = " + id);

		int doc_Id = mDoctors.get(position).doc_id;
		DoctorInfo docInfo = DocList.getItem(doc_Id);
		int docId = docInfo.getDoc_id();

		Intent intent = new Intent();
		
		intent.putExtra("date", mDate);
		intent.putExtra("isam", mIsAM);
		intent.putExtra("docId", docId);
		intent.putExtra("expert", mDoctors.get(position).expert);
		intent.setClass(this, MedConfirmBookingActivity.class);
		startActivity(intent);
	}

	/**
	 * Turns mDoctors into adapter rows; a doctor with expert 1 gets the expertClinic label and any
	 * other value an empty string, so the expert view shows nothing.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		int length = mDoctors.size();
		String expertType = getResources().getString(R.string.expertClinic);

		for (int i = 0; i < length; ++i) {
			int doc_id = mDoctors.get(i).doc_id;
			DoctorInfo docInfo = DocList.getItem(doc_id);
	
			if (docInfo != null) {
				Map<String, Object> map = new HashMap<String, Object>();

				String name = docInfo.getName();
				int sex = docInfo.getSex();
				String role = docInfo.getRole();
				String address = docInfo.getAddress();
				String image = docInfo.getPictureUrl();
				int expert = mDoctors.get(i).expert;

				map.put("doc_id", doc_id);
				map.put("name", name);
				map.put("sex", sex);
				map.put("role", role);
				map.put("address", address);
				map.put("image", image);
				map.put("expert", (expert == 1) ? expertType : "");
				list.add(map);
			}
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void handleMsg(Message msg) {
		
		switch (msg.what) {
		case MedController.GET_AVAILABLE_DOC_LIST:
			Log.d(TAG, "msg.arg1 = " + msg.arg1);
			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						if (jso.getBoolean("success")) {
							JSONArray result = jso.getJSONArray("result");
							int length = result.length();
							mDoctors.clear();
							for (int i = 0; i < length; ++i) {
								JSONObject item = result.getJSONObject(i);
								
								// Keeps a doctor only while slots remain: max_pat_num 10 with
								// reserved 9 passes, 10 with 10 does not.
								if ( item.getInt("max_pat_num")>item.getInt("reserved") ) {
									// Doctor info is ready
									if (DocList.getItem(item.getInt("doc_id")) != null) {
										// Doctors without a DocList entry are skipped so getData
										// and onItemClick can always look them up.
										mDoctors.add(new AvailableDoctor(item.getInt("doc_id"), item.getInt("expert")));
									}
								}
							}

							// The adapter is rebuilt from the refreshed mDoctors;
							// DocListViewBinder handles the bound views, including the image
							// value.
							SimpleAdapter adapter = new SimpleAdapter(this, 
																		getData(),
																		R.layout.med_doctor_list_view,
																		new String[] { "image",
																						"name",
																						"role",
																						"expert" },
																		new int[] { R.id.doc_image,
																					R.id.name,
																					R.id.title,
																					R.id.expert });
							adapter.setViewBinder(new DocListViewBinder());
							mDocListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						
						xUtil.log(jso.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(this, R.string.get_schedule_list_failed, Toast.LENGTH_LONG).show();
			}

			break;

		default:
			break;
		}
		// Runs after every message, whether handled, failed or unsuccessful, so the dialog from
		// onCreate never stays up.
		dismissProcessingDialog();
	}
}
