/*
 * Holds one lab report, read either from stored values or from a server JSON object. Unlike
 * HealthTip, it keeps the status the server sends. Only the status can change afterwards, through
 * setStatus.
 */
package cn.dortalor.med_sys_patient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lab report: its page url, read status (MedConst.REPORT_UNREAD or REPORT_READ) and date.
 */
public class LabReport {
	private int mId;
	private String mUrl;
	private int mStatus;
	private Date mDate;

	public LabReport(int id, String url, int status, Date date) {
		mId = id;
		mUrl = url;
		mStatus = status;
		mDate = date;
	}

	/**
	 * Reads the keys of a server report: id, status, url and date as yyyy-MM-dd.
	 */
	public LabReport(JSONObject obj) throws JSONException {
		// This uses the one-argument date parser, and a missing key throws JSONException before
		// any field is set.
		this(obj.getInt("id"), obj.getString("url"), obj.getInt("status"),
				MedUtil.formatStringToDate(obj.getString("date")));
	}

	public int getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public Date getDate() {
		return mDate;
	}

	@Override
	public String toString() {
		return "id = " + mId + " url = " + mUrl + " status = " + mStatus + " date = " + mDate;
	}
}
