/*
 * Keeps the patient's orders in memory as three static lists, split into confirmed, pending and
 * rejected. setOrders refills them from a server JSON array, and the lookups ask whether a
 * doctor's slot, or any slot on a given half-day, is already taken. Orders with any other status
 * are dropped. The class also records order ids with the patient id in a local SQLite table
 * through the shared MedUtil handle, and createTable must run before isExist or addItemToDB. The
 * constructor is private and all state is static.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientOrderList extends ArrayList<PatientOrder> {

	final static boolean DEBUG = false;

	private static String TABLE_NAME = "patient_order";

	private static final long serialVersionUID = 1L;

	private static final String TAG = "PatientOrderList";

	/**
	 * Shared with the rest of the app, which can read and modify these lists directly.
	 */
	public static ArrayList<PatientOrder> mConfirmedOrderList = new ArrayList<PatientOrder>();
	public static ArrayList<PatientOrder> mPendingOrderList = new ArrayList<PatientOrder>();
	public static ArrayList<PatientOrder> mRejectedOrderList = new ArrayList<PatientOrder>();

	private static SQLiteDatabase db;

	private PatientOrderList() {
		super();
	}

	public static void clearOrderList() {
		mConfirmedOrderList.clear();
		mPendingOrderList.clear();
		mRejectedOrderList.clear();
	}

	/**
	 * Returns the live static list for PENDING, CONFIRMED or REJECTED. Any other status gives
	 * null, and the isExisted and isExistedDateType loops then fail on size().
	 */
	public static ArrayList<PatientOrder> getTypedListInstantce(int status) {
		ArrayList<PatientOrder> list = null;
		switch (status) {
		case PatientOrder.PENDING:
			list = mPendingOrderList;
			break;
		case PatientOrder.CONFIRMED:
			list = mConfirmedOrderList;
			break;
		case PatientOrder.REJECTED:
			list = mRejectedOrderList;
			break;
		}
		return list;
	}

	private static ArrayList<PatientOrder> getConfirmedListInstance() {
		return mConfirmedOrderList;
	}

	private static ArrayList<PatientOrder> getPendingListInstance() {
		return mPendingOrderList;
	}

	/**
	 * Replaces all three lists from a JSON array. A null array clears them and returns false,
	 * while an empty array returns false and leaves them untouched. A full pass returns true. A
	 * JSON or date error stops midway and returns false, leaving only the orders read before the
	 * bad entry. Each entry needs arrange_status, doc_id, period_type, order_id and sch_date.
	 */
	public static boolean setOrders(JSONArray array) {
		int length;
		if (array == null) {
			mConfirmedOrderList.clear();
			mPendingOrderList.clear();
			mRejectedOrderList.clear();
			return false;
		}
		length = array.length();
		if (length > 0) {
			mConfirmedOrderList.clear();
			mPendingOrderList.clear();
			mRejectedOrderList.clear();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			try {
				PatientOrder item;
				Date date;
				boolean isAm;
				for (int i = 0; i < length; i++) {
					JSONObject obj = array.getJSONObject(i);
					if (obj != null) {
						int status = obj.getInt("arrange_status");
						int docId = obj.getInt("doc_id");
						// The slot counts as morning only when period_type equals MedConst.AM; any
						// other value means afternoon.
						isAm = obj.getInt("period_type") == MedConst.AM;
						int id = obj.getInt("order_id");
						// Parsed to local midnight; later lookups use Date.equals, so query dates
						// must also fall exactly at midnight to match.
						date = df.parse(obj.getString("sch_date"));
						item = new PatientOrder(id, date, isAm, docId, status);

						if (status == PatientOrder.CONFIRMED)
							mConfirmedOrderList.add(item);
						else if (status == PatientOrder.PENDING)
							mPendingOrderList.add(item);
						else if (status == PatientOrder.REJECTED)
							mRejectedOrderList.add(item);
					}
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * True when the list for the given status holds an order with the same doctor, an exactly
	 * equal date and the same half-day; date must not be null.
	 */
	public static boolean isExisted(int docId, Date date, boolean isAM,
			int status) {
		ArrayList<PatientOrder> list = getTypedListInstantce(status);
		int length = list.size();
		boolean result = false;

		for (int i = 0; i < length; i++) {
			PatientOrder item = list.get(i);
			if (docId == item.getDocId() && date.equals(item.getDate())
					&& isAM == item.isAM()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * True when any confirmed or pending order for any doctor falls on that day and half-day;
	 * rejected orders do not count.
	 */
	public static boolean isExistedDate(Date date, boolean isAM) {
		return (isExistedDateType(date, isAM, PatientOrder.CONFIRMED) || isExistedDateType(
				date, isAM, PatientOrder.PENDING));
	}

	private static boolean isExistedDateType(Date date, boolean isAM,
			int status) {
		ArrayList<PatientOrder> list = getTypedListInstantce(status);
		int length = list.size();
		boolean result = false;

		for (int i = 0; i < length; i++) {
			PatientOrder item = list.get(i);
			if (date.equals(item.getDate()) && isAM == item.isAM()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Doctor-specific version of the check, covering only confirmed and pending orders.
	 */
	public static boolean isExisted(int docId, Date date, boolean isAM) {
		return (isExisted(docId, date, isAM, PatientOrder.CONFIRMED) || isExisted(
				docId, date, isAM, PatientOrder.PENDING));
	}

	public static void initDB(Context context) {
		db = MedUtil.getDBInstance(context);
	}

	/**
	 * Does nothing, so the shared handle stays open for other users of MedUtil.getDBInstance.
	 */
	public static void closeDB() {
	}

	/**
	 * Creates the table of order id and patient id pairs if it is missing. It has no key, so
	 * nothing stops the same id being stored twice.
	 */
	public static void createTable(Context context) {
		initDB(context);

		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (id INTEGER, pat_id INTEGER)";

		db.execSQL(sql);

		closeDB();
	}

	/**
	 * True when at least one row carries the given order id.
	 */
	public static boolean isExist(Context context, int id) {
		initDB(context);
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });

		boolean result = cursor.getCount() != 0;
		cursor.close();

		closeDB();

		return result;
	}

	/**
	 * Pairs the order id with the current patient id taken from UserInfoManager.
	 */
	public static void addItemToDB(Context context, PatientOrder item) {
		initDB(context);
		UserInfoManager userInfoManager = UserInfoManager
				.getInstance(context);
		int patId = userInfoManager.getPatientID();

		String sql = "INSERT INTO " + TABLE_NAME
				+ " (id, pat_id) VALUES(?,?)";

		Cursor cursor = db.rawQuery(
				sql,
				new String[] { String.valueOf(item.getOrderId()),
						String.valueOf(patId) });

		boolean result = cursor.getCount() > 0;

		if (!result) {
			Log.e(TAG, "insert order sqlite failed!");
		}
		cursor.close();

		closeDB();
	}
}
