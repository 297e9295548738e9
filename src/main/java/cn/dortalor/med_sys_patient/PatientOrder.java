/*
 * Holds one appointment order: its id, the day, whether the slot is morning, the doctor id and a
 * status code from the constants below. Orders are built either field by field, as
 * PatientOrderList.setOrders does, or from a JSON object that supplies only the id and status.
 */
package cn.dortalor.med_sys_patient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientOrder {

	public static final int STATUS_START = 0;

	/**
	 * Status codes compared against the arrange_status field when orders are loaded; PENDING
	 * shares the value 0 with STATUS_START.
	 */
	public static final int PENDING = 0;
	public static final int CONFIRMED = 1;
	public static final int COMPLETED = 2;
	public static final int CANCEL_PENDING = 3;
	public static final int CANCELLED = 4;
	public static final int ABSENT = 5;
	public static final int REJECTED = 6;

	private int mOrderId;
	private Date mDate;
	private boolean mIsAM;
	private int mDocId;
	private int mStatus;

	public PatientOrder() {
		super();
	}

	public PatientOrder(int orderId, Date date, boolean isAM, int docId,
			int status) {
		super();
		this.mOrderId = orderId;
		this.mDate = date;
		this.mIsAM = isAM;
		this.mDocId = docId;
		this.mStatus = status;
	}

	/**
	 * Reads order_id, then arrange_status. A missing or non-numeric key stops reading at that
	 * point, prints the stack trace and leaves later fields at their defaults: 0, a null date and
	 * false.
	 */
	public PatientOrder(JSONObject json) {
		this();
		try {
			mOrderId = json.getInt("order_id");
			mStatus = json.getInt("arrange_status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getOrderId() {
		return mOrderId;
	}

	public void setOrderId(int orderId) {
		this.mOrderId = orderId;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date mDate) {
		this.mDate = mDate;
	}

	public boolean isAM() {
		return mIsAM;
	}

	public void setIsAM(boolean mIsAM) {
		this.mIsAM = mIsAM;
	}

	public int getDocId() {
		return mDocId;
	}

	public void setDocId(int mDocId) {
		this.mDocId = mDocId;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	/**
	 * getmDate, getmStatus and setmStatus mirror getDate and setStatus, and getmStatus is the only
	 * status getter.
	 */
	public Date getmDate() {
		return mDate;
	}

	public int getmStatus() {
		return mStatus;
	}

	public void setmStatus(int mStatus) {
		this.mStatus = mStatus;
	}

}
