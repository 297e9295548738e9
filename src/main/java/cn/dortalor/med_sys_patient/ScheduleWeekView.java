/*
 * Shows one week as seven columns, each with a date label and morning and afternoon buttons that
 * are enabled only when the schedule list has a bookable entry for that day and period. Callers
 * set the first day with setStartDay and then pass the list with setList, which calls updateView.
 * updateView reads both values, so setStartDay must come first. The next and last week controls
 * move mWeekFirstDay by seven days and redraw. A tap on an enabled button goes to the registered
 * ViewClickListener, and the button's tag holds the entry's list index. getInstance keeps one
 * static view and builds a new one when a different Context is passed.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleWeekView extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = "SchduleWeekView";
	private static final boolean DEBUG = false;
	private static final int []mWeekDayArray = {
			R.string.sunday,
			R.string.monday,
			R.string.tuesday,
			R.string.wendesday,
			R.string.thursday,
			R.string.friday,
			R.string.saturday
			};
	private static final int []DateViewRes = {R.id.schedule_date1,R.id.schedule_date2,R.id.schedule_date3,R.id.schedule_date4,R.id.schedule_date5,R.id.schedule_date6,R.id.schedule_date7 };
	private static final int []AMViewRes = {R.id.am1,R.id.am2,R.id.am3,R.id.am4,R.id.am5,R.id.am6,R.id.am7};
	private static final int []PMViewRes = {R.id.pm1,R.id.pm2,R.id.pm3,R.id.pm4,R.id.pm5,R.id.pm6,R.id.pm7};
	private ArrayList<TextView> mTVDate;
	private ArrayList<TextView> mTVAM;
	private ArrayList<TextView> mTVPM;
	private TextView mTVNextWeek;
	private TextView mTVLastWeek;
	
	private ArrayList<ScheduleItem> mScheduleList = null;
	private ViewClickListener viewClickListener = null;
	private Context mContext;
	private Date mStartDay = null;
	private Date mWeekFirstDay = null;
	
	private static ScheduleWeekView mView = null;
	static public ScheduleWeekView getInstance(Context context)
	{
		// A view is tied to the Context it was built with, so a new Context gets a new instance
		// and loses the old week, list and listener.
		if(mView == null || mView.mContext != context)
		{
			mView = new ScheduleWeekView(context); 
		}
		return mView;
	}
	private ScheduleWeekView(Context context) 
	{
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, inflate attaches the layout as a child and returns the root, so
		// the lookups below search the inflated children.
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.schedule_weekview, this);
		mTVDate = new ArrayList<TextView>();
		mTVAM = new ArrayList<TextView>();
		mTVPM = new ArrayList<TextView>();
		// All three lists are filled in the same order as the id arrays, so index i in each one
		// refers to the same day column.
		for(int i = 0;i < 7;i++)
		{
			mTVDate.add((TextView)view.findViewById(DateViewRes[i]));
			mTVAM.add((TextView)view.findViewById(AMViewRes[i]));
			mTVPM.add((TextView)view.findViewById(PMViewRes[i]));
		}
		mTVNextWeek = (TextView)view.findViewById(R.id.next_week);
		mTVNextWeek.setClickable(true);
		mTVNextWeek.setOnClickListener(this);
		
		mTVLastWeek = (TextView)view.findViewById(R.id.last_week);
		mTVLastWeek.setClickable(true);
		mTVLastWeek.setOnClickListener(this);
	}
	
	public ScheduleWeekView(Context context,AttributeSet attrs)
	{
		this(context);
	}
	
	public void updateView()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(mWeekFirstDay);				
		for (int index = 0; index < 7; index++) 
		{
			Resources res = this.getResources();
			// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes mWeekDayArray from sunday.
			// MONTH is zero-based, so a Tuesday on the 5th of March shows "5/3" above the tuesday
			// string.
			mTVDate.get(index).setText(
					cal.get(Calendar.DAY_OF_MONTH) + "/"
							+ (cal.get(Calendar.MONTH)+1) + "\n"
							+ res.getString(mWeekDayArray[cal.get(Calendar.DAY_OF_WEEK)-1]));

			TextView tvAM = mTVAM.get(index);
			TextView tvPM = mTVPM.get(index);
			tvPM.setOnClickListener(this.pmClickListener);
			// A button that was bookable in the week shown before is reset first.
			tvAM.setEnabled(false);
			tvPM.setEnabled(false);
			
			int itemIndex = this.getBookingIndex(cal.getTime(), true);
			Log.d(TAG,"AM itemIndex = "+itemIndex);
			if(itemIndex >= 0)
			{
				tvAM.setEnabled(true);
				// The tag is the entry's position in mScheduleList, which the click listener
				// passes on with the view.
				tvAM.setTag(Integer.valueOf(itemIndex));
				tvAM.setBackgroundResource(R.drawable.light_blue_button_bg);
				tvAM.setText(R.string.allow_booking);
				tvAM.setOnClickListener(this.amClickListener);
				tvAM.setClickable(true);
			}
			itemIndex = this.getBookingIndex(cal.getTime(), false);
			Log.d(TAG,"PM itemIndex = "+itemIndex);
			
			if(itemIndex >= 0)
			{
				tvPM.setEnabled(true);
				tvPM.setTag(Integer.valueOf(itemIndex));
				tvPM.setBackgroundResource(R.drawable.light_blue_button_bg);
				tvPM.setText(R.string.allow_booking);
				tvPM.setOnClickListener(this.pmClickListener);
				tvPM.setClickable(true);
			}				
			// Each day keeps the time of day of mWeekFirstDay, and getBookingIndex compares that
			// exact time to item.mDate.
			cal.add(Calendar.DATE, 1);
		}
	}
	public void setList(ArrayList<ScheduleItem> list)
	{
		mScheduleList = list;
		updateView();		
	}
	
	private OnClickListener amClickListener = new OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// setOnViewClickListener must be called before an enabled button can be tapped.
			viewClickListener.onViewClick(v);
		}
	};
	
	private OnClickListener pmClickListener = new OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			viewClickListener.onViewClick(v);
		}
	};
	
	public void onItemClick(AdapterView<?> parent,
			View view, int position, long id) 
	{
	}
	
	interface ViewClickListener
	{
		public abstract void onViewClick(View view);
	}
	
	public void setOnViewClickListener(ViewClickListener vc)
	{
		this.viewClickListener = vc;
	}
	
	public Date getStartDay() {
		return mStartDay;
	}
	/**
	 * Only firstDay drives what updateView shows; startDay is only stored for getStartDay.
	 */
	public void setStartDay(Date firstDay, Date startDay) {
		this.mStartDay = startDay;
		this.mWeekFirstDay = firstDay;
	}
	
	private int getBookingIndex(Date date,boolean am)
	{
		// search date in list , return index
		
		if(date.compareTo(mWeekFirstDay) >= 0)
		{
			int len = mScheduleList.size();
			ScheduleItem item;
			for(int i = 0;i < len;i++)
			{
				item = mScheduleList.get(i);
				// Date.equals matches to the millisecond, so a schedule date parsed at midnight
				// matches only if mWeekFirstDay is also at midnight.
				if(date.equals(item.mDate)
				&& am == item.mAM)
				{
					if(item.mBookingAllowed)
					{
						return i;
					}
					else
					{
						// The first entry matching the date and period decides the result, so a
						// later duplicate that allows booking is never reached.
						return -1;
					}
				}
			}
		}

		return -1;
	}

	public void nextWeek()
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(mWeekFirstDay);
		// Adding to DAY_OF_YEAR rolls over into the next year, so a week starting on 28 December
		// moves to 4 January.
		cal.add(Calendar.DAY_OF_YEAR, 7);
		mWeekFirstDay = cal.getTime();
		updateView();
	}

	public void lastWeek()
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(mWeekFirstDay);
		cal.add(Calendar.DAY_OF_YEAR, -7);
		mWeekFirstDay = cal.getTime();
		updateView();
	}
	
	@Override
	public void onClick(View view)
	{
		// Only the two week controls use this listener; the morning and afternoon buttons use
		// their own listeners.
		switch(view.getId())
		{
		case R.id.next_week:
			nextWeek();
			break;
		case R.id.last_week:
			lastWeek();
			break;
		default:
			break;	
		}
	}
}
