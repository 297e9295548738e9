/*
 * One half-day slot in a schedule: the day, whether it is morning, whether it can be booked, and
 * an integer mExpert. The week view matches items to rows by exact Date equality and half-day.
 */
package cn.dortalor.med_sys_patient;

import java.util.Date;

public class ScheduleItem {
	/**
	 * Package-private, so SchduleWeekViewFragment reads mDate, mAM and mBookingAllowed directly
	 * instead of through the getters.
	 */
	Date mDate;
	boolean mBookingAllowed;
	boolean mAM;
	int mExpert;
	
	public ScheduleItem(Date date, boolean bookingAllowed, boolean isAm, int exp) {
		super();
		this.mDate = date;
		this.mBookingAllowed = bookingAllowed;
		this.mAM = isAm;
		this.mExpert = exp;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

	public boolean isAM() {
		return mAM;
	}

	public void setAM(boolean isAM) {
		this.mAM = isAM;
	}

	public boolean isBookingAllowed() {
		return mBookingAllowed;
	}

	public void setBookingAllowed(boolean isAllowed) {
		this.mBookingAllowed = isAllowed;
	}

	public int getExpert() {
		return mExpert;
	}

	public void setExpert(int expert) {
		this.mExpert = expert;
	}

}
