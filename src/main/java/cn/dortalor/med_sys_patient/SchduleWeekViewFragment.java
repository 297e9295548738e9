/*
 * Shows one week of schedule slots as a seven-row list, one row per day starting at mWeekFirstDay,
 * each row with a morning and an afternoon button. A button is enabled only when the current list
 * has a bookable ScheduleItem for that day and half-day, and it is tagged with that item's index.
 * Clicks pass the button to the listener registered with setOnViewClickListener. setStartDay and a
 * list, from setList or update, must be in place before rows are drawn. nextWeek and lastWeek
 * shift the week by seven days and redraw.
 */
package cn.dortalor.med_sys_patient;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dortalor.util.xUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SchduleWeekViewFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "schduleWeekViewFragment";

	/**
	 * Day-name resources indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first.
	 */
	private static final int mWeekDayArray[] = { R.string.sunday,
			R.string.monday, R.string.tuesday, R.string.wendesday,
			R.string.thursday, R.string.friday, R.string.saturday };

	private SchduleListAdapter listAdapter;
	private ArrayList<ScheduleItem> mScheduleList = null;
	private ListView listView;

	private ViewClickListener viewClickListener = null;

	/**
	 * mStartDay is only stored and returned, while mWeekFirstDay decides which dates the rows
	 * show.
	 */
	private Date mStartDay = null;
	private Date mWeekFirstDay = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Points the adapter at the shared ScheduleList and redraws.
	 */
	public void update() {
		mScheduleList = ScheduleList.getInstance();
		listAdapter.notifyDataSetChanged();
	}

	public void setList(ArrayList<ScheduleItem> list) {
		mScheduleList = list;
		listAdapter.notifyDataSetChanged();
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(true);
		dialog.setTitle(R.string.processing);
		dialog.setMessage("processing...");
		return dialog;
	}

	/**
	 * The whole view is a single ListView built in code, with this fragment handling item clicks.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		listAdapter = new SchduleListAdapter(getActivity());
		listView.setAdapter(listAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		return listView;
	}

	void doRetrieve() {
	}

	public void onItemClick(AdapterView<?> parent,
			View v, int position, long id) {
	}

	public void setOnViewClickListener(ViewClickListener listener) {
		viewClickListener = listener;
	}

	interface ViewClickListener {
		public void onViewClick(View view);
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView.
	 */
	class SchduleListAdapter extends BaseAdapter {
		Context context;

		public SchduleListAdapter(Context c) {
			context = c;
		}

		/**
		 * Seven rows whenever a list is set, whatever its size, and zero while no list exists.
		 */
		public int getCount() {
			return mScheduleList == null ? 0 : 7;
		}

		public ScheduleItem getItem(int position) {

			xUtil.log("get " + position + " : "
					+ mScheduleList.get(position).toString());

			return mScheduleList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				final ViewGroup parent) {
			View itemView = LayoutInflater.from(context).inflate(
					R.layout.med_schdule_item, null);

			TextView tvDate = (TextView) itemView.findViewById(R.id.date);

			TextView tvAM = (TextView) itemView.findViewById(R.id.button_am);
			TextView tvPM = (TextView) itemView.findViewById(R.id.button_pm);

			// Row date is mWeekFirstDay plus position days, so position 3 after a Sunday start is
			// Wednesday. MONTH is zero-based, hence the +1 in the day-name / month.day label.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mWeekFirstDay);
			calendar.add(Calendar.DAY_OF_YEAR, position);

			Resources resources = getResources();
			tvDate.setText(resources.getString(mWeekDayArray[calendar
					.get(Calendar.DAY_OF_WEEK) - 1])
					+ " / "
					+ (calendar.get(Calendar.MONTH) + 1) + '.'
					+ calendar.get(Calendar.DATE));

			tvAM.setOnClickListener(amClickListener);
			tvPM.setOnClickListener(pmClickListener);

			int itemIndex = -1;

			// The index tag lets the click listener find the chosen ScheduleItem; a disabled
			// button gets no tag.
			itemIndex = getBookingIndex(calendar.getTime(), true);

			Log.d(TAG, "AM itemIndex = " + itemIndex);
			if (itemIndex >= 0) {
				tvAM.setEnabled(true);
				tvAM.setTag(Integer.valueOf(itemIndex));
			} else {
				tvAM.setEnabled(false);
			}

			itemIndex = getBookingIndex(calendar.getTime(), false);

			Log.d(TAG, "PM itemIndex = " + itemIndex);
			if (itemIndex >= 0) {
				tvPM.setEnabled(true);
				tvPM.setTag(Integer.valueOf(itemIndex));
			} else {
				tvPM.setEnabled(false);
			}

			return itemView;
		}
	}

	public Date getStartDay() {
		return mStartDay;
	}

	public void setStartDay(Date firstDay, Date startDay) {
		mStartDay = startDay;
		mWeekFirstDay = firstDay;
	}

	/**
	 * Both listeners forward the clicked button unchanged, so setOnViewClickListener must have
	 * been called before any click.
	 */
	private View.OnClickListener amClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			viewClickListener.onViewClick(view);
		}
	};

	private View.OnClickListener pmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			viewClickListener.onViewClick(view);
		}
	};

	/*
	 *  returns the index if the item allow the booking else return -1
	 */
	private int getBookingIndex(Date date, boolean isAm) {
		// Scans for the first item with an equal Date and the same half-day and stops there, so a
		// later bookable duplicate is ignored. For example, items [Mon AM not allowed, Mon AM
		// allowed] give -1.
		if (date.compareTo(mWeekFirstDay) < 0) {
			return -1;
		}
			
		int length = mScheduleList.size();
		ScheduleItem item;
		for (int i = 0; i < length; i++) {
			item = mScheduleList.get(i);
			if (date.equals(item.mDate) && isAm == item.mAM) {
				if (item.mBookingAllowed)
					return i;
				break;
			}
		}
		return -1;
	}

	/**
	 * Adds seven days by day of year, rolling over month and year ends, then reloads the shared
	 * ScheduleList; mStartDay is not changed.
	 */
	public void nextWeek() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(mWeekFirstDay);
		calendar.add(Calendar.DAY_OF_YEAR, 7);
		mWeekFirstDay = calendar.getTime();
		update();
	}

	public void lastWeek() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(mWeekFirstDay);
		calendar.add(Calendar.DAY_OF_YEAR, -7);
		mWeekFirstDay = calendar.getTime();
		update();
	}
}
