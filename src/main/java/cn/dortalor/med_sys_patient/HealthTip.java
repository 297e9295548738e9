/*
 * A plain holder for one health tip, built either from stored column values or from a server JSON
 * object. The read status is the only field that can change after construction. The JSON
 * constructor passes everything to the full constructor but forces the status to UNREAD, whatever
 * the object holds.
 */
package cn.dortalor.med_sys_patient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One health tip as stored in the health_tips table.
 */
public class HealthTip {
	/**
	 * Values kept in mStatus; setStatus accepts any int and does not check it against these two.
	 */
	public static final int UNREAD = 0;
	public static final int READ = 1;

	private int mId;
	private String mTitle;
	private String mPic_url;
	private String mContent;
	private String mUrl;
	private int mStatus;
	private Date mDate;

	public HealthTip(int id, String title, String pic_url, String content, String url, int status, Date date) {
		mId = id;
		mTitle = title;
		mPic_url = pic_url;
		mContent = content;
		mUrl = url;
		mStatus = status;
		mDate = date;
	}

	/**
	 * A tip from the server is new, so it starts unread. Its date reads as yyyy-MM-dd HH:mm:ss.
	 */
	public HealthTip(JSONObject obj) throws JSONException {
		// A missing key makes the matching get call throw JSONException before the delegated
		// constructor runs, so no partial tip is ever built.
		this(obj.getInt("id"), obj.getString("title"), obj.getString("pic_url"), obj.getString("content"),
				obj.getString("url"), UNREAD, MedUtil.formatStringToDate(obj.getString("date"), "yyyy-MM-dd HH:mm:ss"));
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPic_url() {
		return mPic_url;
	}

	public String getContent() {
		return mContent;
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
		// Leaves out the picture, content and date, so two tips can print alike.
		return "id = " + mId + " title = " + mTitle + " url = " + mUrl + " status = " + mStatus;
	}
}
