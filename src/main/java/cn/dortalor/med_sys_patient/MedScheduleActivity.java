/*
 * Shows a week-by-week booking schedule, either for one doctor passed in as the "doc_id" extra or
 * for a doctor picked from a spinner whose first row is the all-doctors label. Each schedule
 * request goes through medController while a processing dialog is shown. The reply arrives in
 * handleMsg, which loads ScheduleList, anchors the week fragment on the Monday of the first
 * record's week and refreshes it. Tapping a slot calls onViewClick, which opens booking
 * confirmation when a doctor is known and doctor selection otherwise; an add-order-done broadcast
 * closes the screen.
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
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedScheduleActivity extends MedBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener, SchduleWeekViewFragment.ViewClickListener {

	private static final String TAG = "MedScheduleActivity";
	private static final boolean DEBUG = false;
	
	static final int SELECT_DOCTOR_REQUEST = 1;

	private SchduleWeekViewFragment mListFragment;
	private TextView tvButtonCancel;
	
	/**
	 * Spinner position minus one, so it indexes DocList.getInstance() directly; -1 means the
	 * all-doctors row or no selection yet.
	 */
	private int mSelectedDoctorIndex = -1;
	/**
	 * Doctor id from the launching intent, -1 when absent, in which case the spinner decides the
	 * doctor.
	 */
	private int mDocId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_schedule);
		mListFragment = (SchduleWeekViewFragment) getFragmentManager().findFragmentById(R.id.schedule_list);
		mListFragment.setOnViewClickListener(this);
		TextView tvDoctor = (TextView) findViewById(R.id.doctor);
		Spinner spinner = (Spinner) findViewById(R.id.spinner_doctor);
		
		mDocId = getIntent().getIntExtra("doc_id", -1);
		Log.d(TAG, "docid = " + mDocId);

		if (mDocId >= 0) {
			spinner.setVisibility(View.GONE);
			// title part
			tvDoctor.setText(DocList.getRole(mDocId) + " / " + DocList.getItem(mDocId).getName());
			tvDoctor.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.VISIBLE);

			tvDoctor.setText("");
			tvDoctor.setVisibility(View.GONE);
		}

		// schedule list part
		if (mDocId >= 0) {
			// Only a fixed doctor is fetched here; in spinner mode the request is made from
			// onItemSelected.
			medController.getSchduleList(mDocId);
			showProcessingDialog();
		}

		// navigation part
		TextView tv_title = (TextView) findViewById(R.id.navigation_title);
		tv_title.setText(R.string.booking_title);

		tvButtonCancel = (TextView) findViewById(R.id.button_cancel);
		tvButtonCancel.setOnClickListener(this);
		tvButtonCancel.setClickable(true);
		
        // spinner part
        SimpleAdapter adapter = new SimpleAdapter(this, 
                getSpinnerData(),
                android.R.layout.simple_spinner_item, 
                new String[] { "name" }, 
                new int[] { android.R.id.text1 });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
	}
	
	@Override
	protected void registerBroadcast(IntentFilter ifilter) {
		ifilter.addAction(MedConst.ACTION_ADD_ORDER_DONE);
	}
	
	/**
	 * Finishing on ACTION_ADD_ORDER_DONE closes this screen once a booking started from it
	 * completes, and true reports the broadcast as handled.
	 */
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
	 * Builds length + 1 rows: row 0 is the all-doctors label and row i is DocList entry i-1 as
	 * "role / name", which is why the loop runs to i <= length and onItemSelected subtracts one.
	 * With 3 doctors the spinner has 4 rows.
	 */
	private List<Map<String, Object>> getSpinnerData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		List<DoctorInfo> docList = DocList.getInstance();
		int length = docList.size();
		for (int i = 0; i <= length; i++) {
			map = new HashMap<String, Object>();
			if (i == 0) {
				map.put("name", getResources().getString(R.string.all_doctors));
			} else {
				DoctorInfo obj = docList.get(i-1);
				map.put("name", obj.getRole() + " / " + obj.getName());
			}

			list.add(map);
		}

		return list;
	}
	
	/**
	 * Steps back to the Monday on or before date. Calendar numbers Sunday 1 to Saturday 7 with
	 * Monday 2, so the offset is (day - 2 + 7) % 7: Wednesday goes back 2, Sunday back 6, Monday
	 * 0. The +7 keeps Sunday from going negative.
	 */
	private Date findPreviousMonday(Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
		return cal.getTime();
	}

	/**
	 * Every selection, including the all-doctors row, starts a request and shows the dialog that
	 * handleMsg dismisses; -1 is sent for the all-doctors row.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		List<DoctorInfo> docList = DocList.getInstance();

		showProcessingDialog();
		
		mSelectedDoctorIndex = pos - 1;
		if (mSelectedDoctorIndex >= 0) {
			medController.getSchduleList(docList.get(mSelectedDoctorIndex).getDoc_id());
		} else {
			medController.getSchduleList(-1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "position = " + position + " id = " + id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			finish();
			break;

		case R.id.last_week:
			mListFragment.lastWeek();
			break;

		case R.id.next_week:
			mListFragment.nextWeek();
			break;

		default:
			break;
		}
	}
	
	private void foundSchedule() {
	}

	private void foundNoSchedule() {
	}

	/**
	 * arg1 of 0 means the request completed; the JSON "success" flag and a non-empty "result"
	 * array then decide whether the view is refreshed. Parse errors are printed and swallowed, and
	 * the dialog is dismissed on every path of this message.
	 */
	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
		case MedController.GET_SCHEDULE_LIST:
			Log.d(TAG, "msg.arg1 = " + msg.arg1);
			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						if (jso.getBoolean("success")) {
							JSONArray result = jso.getJSONArray("result");
	
							if (result.length() > 0) {
								JSONObject firstRec = result.getJSONObject(0);
								// The first record's sch_date, in yyyy-MM-dd form, picks the shown
								// week: the fragment starts at that week's Monday and also
								// receives the day itself.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								Date startDay = df.parse(firstRec.getString("sch_date"));
								Date previousMonday = findPreviousMonday(startDay);
									
								mListFragment.setStartDay(
									previousMonday,    
									startDay
								);
								// ScheduleList is filled after setStartDay and before update(), so
								// the redraw sees both the new week and the new items.
								ScheduleList.setScheduleList(result);
								mListFragment.update();

								foundSchedule();							
							} else {
								foundNoSchedule();
							}
						} else {
							foundNoSchedule();
						}
						xUtil.log(jso.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(this, R.string.get_schedule_list_failed,
						Toast.LENGTH_LONG).show();
			}

			dismissProcessingDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * The view's tag is an index into ScheduleList.getInstance(), so it must refer to the list
	 * loaded by the latest reply.
	 */
	@Override
	public void onViewClick(View v) {
		int index = (Integer) v.getTag();
		Log.d(TAG, "onViewClick index = " + index);
		ArrayList<ScheduleItem> list = ScheduleList.getInstance();
		ScheduleItem schItem = list.get(index);
		
		Intent intent = new Intent();
		intent.putExtra("date", schItem.getDate());
		intent.putExtra("isam", schItem.isAM());
		// A doctor is known from the intent or from a spinner row other than all-doctors; the
		// intent value wins when both apply.
		if ((mDocId >= 0) || (mSelectedDoctorIndex != -1)) {
			intent.setClass(this, MedConfirmBookingActivity.class);

			intent.putExtra("docId", 
					(mDocId >= 0) ? mDocId : DocList.getInstance().get(mSelectedDoctorIndex).getDoc_id());
			intent.putExtra("expert", schItem.getExpert());
			
			startActivity(intent);

		} else {
			// Without a doctor only date and half-day are passed on, and MedSelectDoctorActivity
			// lists doctors with room in that slot.
			intent.setClass(this, MedSelectDoctorActivity.class);
			
			startActivity(intent);
		}	
		
	}
}
