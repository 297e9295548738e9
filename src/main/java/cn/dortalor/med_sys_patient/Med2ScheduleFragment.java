/*
 * Lets the patient pick a doctor from a sideways grid and shows schedules in the
 * SchduleWeekViewFragment of the activity. onCreateView fills role and resume from the first
 * doctor, makes each grid column a quarter of the screen wide and requests doc id 0's schedule
 * behind a processing dialog. The GET_SCHEDULE_LIST reply fills ScheduleList, aligns the week view
 * to the Monday on or before the first scheduled day and refreshes it. A tap on a half-day cell
 * comes back through onViewClick with an index into that list.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a horizontal strip of doctors with the selected one's role and resume, and requests
 * schedules through medController. Schedule replies arrive as message GET_SCHEDULE_LIST.
 */
public class Med2ScheduleFragment extends Med2BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		SchduleWeekViewFragment.ViewClickListener {

	private static final String TAG = "MedScheduleFragment";
	private static final boolean DEBUG = false;

	static final int SELECT_DOCTOR_REQUEST = 1;

	/**
	 * -1 until onItemSelected runs; after that it is the selected position minus one, an index
	 * into DocList.
	 */
	private int mSelectedDoctorIndex = -1;
	private int mDocId = -1;
	private TextView mTVRole;
	private TextView mTVResume;

	private GridViewAdapter mDocListAdapter;

	private ArrayList<DoctorInfo> doclist = DocList.getInstance();

	private SchduleWeekViewFragment mListFragment;

	private GridView gridView;

	public static Med2ScheduleFragment create() {
		return new Med2ScheduleFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.med_schedule_fragment, null);

		setTitleText(v, R.string.fast_reserve);
		// As in MedScheduleActivity: the week view fragment of the layout, which reports the
		// picked half day back here.
		mListFragment = (SchduleWeekViewFragment) getActivity().getFragmentManager().findFragmentById(R.id.schedule_list);
		mListFragment.setOnViewClickListener(this);

		mTVRole = (TextView) v.findViewById(R.id.role);
		mTVResume = (TextView) v.findViewById(R.id.resume);
		// Requires DocList to hold at least one doctor before this view is created.
		DoctorInfo docInfo = doclist.get(0);
		mTVRole.setText(docInfo.getRole());
		mTVResume.setText(docInfo.getResume());

		gridView = (GridView) v.findViewById(R.id.gridview);

		mDocListAdapter = new GridViewAdapter();
		gridView.setAdapter(mDocListAdapter);
		int size = doclist.size();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 每列占屏幕宽度的四分之一
		int width = dm.widthPixels / 4;
		// One quarter screen per doctor: a 1080 px wide screen and 6 doctors give 270 px columns
		// and a 1620 px grid, wider than the screen.
		int gridviewWidth = width * size;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
				LinearLayout.LayoutParams.MATCH_PARENT);
		gridView.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
		gridView.setColumnWidth(width);
		gridView.setHorizontalSpacing(0);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(size); // 设置列数量=列表集合数

		// mDocId is set to 0 here, so the guard below passes and the first request is for doc id
		// 0.
		mDocId = 0;

		Log.d(TAG, "docid = " + mDocId);
		if (mDocId >= 0) {
		}
		if (mDocId >= 0) {
			medController.getSchduleList(mDocId);

			// handleMsg closes this dialog when the GET_SCHEDULE_LIST reply arrives.
			showProcessingDialog();
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void registerBroadcast(IntentFilter ifilter) {
		ifilter.addAction(MedConst.ACTION_ADD_ORDER_DONE);
	}

	@Override
	protected boolean onReceiveBroadcast(Context context, Intent intent) {
		boolean ret = false;
		if (intent != null) {
			String action = intent.getAction();
			if (MedConst.ACTION_ADD_ORDER_DONE.equals(action)) {
			}
		}
		return ret;
	}

	/**
	 * Steps back 0 to 6 days to the Monday on or before date, keeping the time of day. DAY_OF_WEEK
	 * runs SUNDAY=1 to SATURDAY=7 with MONDAY=2, so a Sunday gives (1-2+7)%7 = 6 days back, a
	 * Wednesday (4-2+7)%7 = 2 and a Monday 0.
	 */
	private Date findPreviousMonday(Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
		return cal.getTime();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		List<DoctorInfo> docList = DocList.getInstance();

		showProcessingDialog();
		// Position 0 maps to index -1, which requests schedules for doc id -1; position n requests
		// DocList entry n-1's doc id.
		mSelectedDoctorIndex = position - 1;

		if (mSelectedDoctorIndex >= 0) {
			medController.getSchduleList(docList.get(mSelectedDoctorIndex)
					.getDoc_id());
		} else {
			medController.getSchduleList(-1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Holds a cell's views and the position it last drew; it is stored as the cell's tag so
	 * mDoctorClickListener can tell which doctor was tapped.
	 */
	class ViewHolder {
		TextView tv;
		ImageView iv;
		ImageView ivbar;
		int position;
	}

	/*
	 * GridView适配器
	 */
	final class GridViewAdapter extends BaseAdapter {

		/**
		 * Position drawn with the blue bar; it starts at 0 to match the first doctor's role and
		 * resume shown by onCreateView.
		 */
		private int mCurSelected;

		public GridViewAdapter() {
			mCurSelected = 0;
		}

		@Override
		public int getCount() {
			return doclist.size();
		}

		@Override
		public Object getItem(int position) {
			return doclist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DoctorInfo docInfo = doclist.get(position);
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				LayoutInflater layoutInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.gridview_item,
						null);
				// The listener is set only when a cell is created; a recycled cell keeps it and
				// gets its new position from the refreshed tag below.
				convertView.setOnClickListener(mDoctorClickListener);
				vh.tv = (TextView) convertView.findViewById(R.id.textview);
				vh.iv = (ImageView) convertView.findViewById(R.id.imageview);
				vh.ivbar = (ImageView) convertView.findViewById(R.id.select_bar);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// A recycled cell shows the doctor of its new position.
			vh.tv.setText(docInfo.getName());
			MedUtil.setDoctorImageFromFile(vh.iv, docInfo.getPictureUrl());

			vh.position = position;
			// The tag is set again after vh.position is updated, so a click reads the position
			// this cell drew last.
			convertView.setTag(vh);

			if (position == mCurSelected) {
				vh.ivbar.setImageResource(R.color.blue);
			} else {
				vh.ivbar.setImageResource(R.color.bg_gray);
			}
			return convertView;
		}

	}

	private View.OnClickListener mDoctorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the role, resume and highlight change here; no schedule request is made.
			ViewHolder vh = (ViewHolder) v.getTag();
			int position = vh.position;
			DoctorInfo docInfo = doclist.get(position);
			mTVRole.setText(docInfo.getRole());
			mTVResume.setText(docInfo.getResume());
			mDocListAdapter.mCurSelected = position;
			// Redraws every cell, so the previously selected bar turns gray and the tapped one
			// blue.
			mDocListAdapter.notifyDataSetChanged();
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "position = " + position + " id = " + id);
	}

	@Override
	public boolean handleMsg(Message msg) {
		boolean ret = false;
		switch (msg.what) {
		case MedController.GET_SCHEDULE_LIST:
			ret = true;
			Log.d(TAG, "msg.arg1 = " + msg.arg1);

			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						boolean flag = jso.getBoolean("success");
						if (flag) {
							JSONArray result = jso.getJSONArray("result");
							// An empty result array leads to the same foundNoSchedule call as
							// success false.
							if (result.length() > 0) {
								// 获得有排班的第一天
								JSONObject firstRec = result.getJSONObject(0);
								DateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd");
								// A malformed sch_date throws ParseException, caught below before
								// ScheduleList or the week view is touched.
								Date startDay = df.parse(firstRec
										.getString("sch_date"));
								Date previousMonday = findPreviousMonday(startDay);
								// The week view gets the Monday that starts its row and the first
								// scheduled day; a first schedule on a Thursday yields the Monday
								// three days earlier.
								mListFragment.setStartDay(previousMonday,
										startDay);
								// ScheduleList is filled before update() so the week view reads
								// the new records; onViewClick indexes into this same list.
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
				Toast.makeText(mContext, R.string.get_schedule_list_failed,
						Toast.LENGTH_LONG).show();
			}
			// Runs on every GET_SCHEDULE_LIST path, including a null obj or a parse error.
			dismissProcessingDialog();
			break;

		}

		return ret;
	}

	private void foundSchedule() {

	}

	private void foundNoSchedule() {
	}

	@Override
	public void onViewClick(View v) {
		// The view tag is an index into ScheduleList, which the last GET_SCHEDULE_LIST reply
		// filled.
		int index = (Integer) v.getTag();
		Log.d(TAG, "onViewClick index = " + index);

		ArrayList<ScheduleItem> list = ScheduleList.getInstance();

		// The index must fall within the list filled by the last successful reply, or get throws.
		ScheduleItem schItem = list.get(index);

		Intent intent = new Intent();

		intent.putExtra("date", schItem.getDate());
		intent.putExtra("isam", schItem.isAM());

		if ((mDocId < 0) && (mSelectedDoctorIndex == -1)) {

		}
	}
}
