/*
 * Tracks the current patient's lab reports in a static in-memory list and the local SQLite table
 * lab_reports. The singleton constructor stores the context, creates the table and loads the
 * patient's rows. setLabReports merges server JSON into the list by url, and writeToDB copies list
 * entries whose url is missing from the table into it. The id and url existence checks look at all
 * rows, not only the current patient's. updateStatus changes only the in-memory entry.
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

public class LabReportManager extends ArrayList<PatientOrder> {
	private static final long serialVersionUID = 1L;
	
	private static final String TAG = "LabReportList";
	static final boolean DEBUG = false;
	
	/**
	 * Built by the first getInstance(Context) call; contexts passed to later calls are ignored.
	 */
	private static LabReportManager mLabReportManager = null;
	private Context mContext;
	
	public static ArrayList<LabReport> mLabReportList = new ArrayList<LabReport>();
	/**
	 * Static, and reassigned from MedUtil on every initDB call.
	 */
	private static SQLiteDatabase db;
	
	public static LabReportManager getInstance(Context context){
		if(mLabReportManager == null){
			mLabReportManager = new LabReportManager(context);
		}
		return mLabReportManager;
	}
	
	private LabReportManager(Context context){
		init(context);
		createTable();
		readFromDB();
	}
	
	public void init(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Leaves mContext null, so initDB and the patient lookups would have no context.
	 */
	private LabReportManager(){
		
	}
	
	/**
	 * Returns the shared list without building the manager, so it holds table rows only after
	 * getInstance(Context) has run.
	 */
	public static ArrayList<LabReport> getInstance(){
		return mLabReportList;
	} 
	
	/**
	 * Counts the reports added to the list only; nothing is written to the table here. Dates are
	 * parsed as "yyyy-MM-dd". A JSON or parse error stops the loop and returns the count so far: a
	 * bad date on the third of five entries, after two new ones, returns 2.
	 */
	public static int setLabReports(JSONArray reportArray){
		int newRecord = 0;
		if(reportArray != null){
			int length = reportArray.length();
			if(length > 0){
				// A local SimpleDateFormat per call, since that class is not safe to share across
				// threads.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				for(int i = 0; i < length; i++){
					try {
						JSONObject obj = reportArray.getJSONObject(i);
						if(obj != null){
							int id = obj.getInt("id");
							int status = obj.getInt("status");
							String url = obj.getString("url");
							
							LabReport item = new LabReport(id, url, status, df.parse(obj.getString("date")));
							if(!isInList(item)){
								mLabReportList.add(item);
								newRecord++;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return newRecord;
					} catch (ParseException e) {
						e.printStackTrace();
						return newRecord;
					}
				}
			}
		}
		return newRecord;
	}
	
	public static boolean isInList(LabReport item){
		int size = mLabReportList.size();
		for(int i = 0; i < size; i++){
			LabReport report = mLabReportList.get(i);
			if(report.getUrl().equals(item.getUrl())){
				return true;
			}
		}
		return false;
	}
	
	public void initDB(){
		db = MedUtil.getDBInstance(mContext);
	}
	
	public void closeDB(){
	}
	
	public void createTable(){
		initDB();
		
		// There is no key on this table. writeToDB inserts only the listed reports whose url is not
		// stored yet.
		db.execSQL("CREATE TABLE IF NOT EXISTS lab_reports (" +
						"id INTEGER, " +
						"pat_id INTEGER, " +
						"url varchar(200) default NULL, " +
						"status SMALLINT, " +
						"date Date" +
					")");
		
		closeDB();
	}
	
	/**
	 * The context is only forwarded to isExist, which does not use it.
	 */
	public void writeToDB(Context context){
		if(mLabReportList != null){
			initDB();
			
			int size = mLabReportList.size();
			for(int i = 0; i < size; i++){
				LabReport item = mLabReportList.get(i);
				if (!isExist(context, item.getUrl()))
					addItemToDB(item);
			}
			closeDB();
		}		
	}
	
	/**
	 * There is no ORDER BY, so rows come in the order SQLite returns them. The list is cleared
	 * only when the patient has no rows; otherwise rows are appended.
	 */
	public void readFromDB(){
		initDB();
		
		String sql = "SELECT * FROM lab_reports WHERE pat_id=?";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(UserInfoManager.getInstance(mContext).getPatientID())});
		int count = cr.getCount();
		
		if(count == 0){
			mLabReportList.clear();
		}
		
		while(cr.moveToNext()){
			int id = cr.getInt(cr.getColumnIndex("id"));
			String url = cr.getString(cr.getColumnIndex("url"));
			int status = cr.getInt(cr.getColumnIndex("status"));
			Date date = MedUtil.formatStringToDate(cr.getString(cr.getColumnIndex("date")));
			LabReport item = new LabReport(id, url, status, date);
			
			mLabReportList.add(item);
		}
		
		cr.close();
		
		closeDB();
	}
	
	/**
	 * Dates go through the one-argument MedUtil.formatDateToString, not the explicit-pattern form
	 * that HealthTipManager uses.
	 */
	public void addItemToDB(LabReport item){
		initDB();
		
		int patId = UserInfoManager.getInstance(mContext).getPatientID();
		
		String sql = "INSERT INTO lab_reports (id, pat_id, url, " +
					"status, " +
					"date) " +
					"VALUES(?,?,?,?,?)";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(item.getId()), 
				String.valueOf(patId), 
				item.getUrl(), 
				String.valueOf(item.getStatus()), 
				MedUtil.formatDateToString(item.getDate())
				});
		if(cr.getCount() <= 0){
			Log.e(TAG, "insert message info sqlite failed!");
		}
		
		cr.close();
		closeDB();
	}
	
	/**
	 * Matches the id across every patient's rows.
	 */
	public boolean isExist(Context context, int id){
		initDB();
		
		String sql = "SELECT * FROM lab_reports WHERE id=?";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(id)});
		boolean result = true;
		if(cr.getCount() == 0){
			result = false;
		}
		cr.close();
		
		closeDB();
		
		return result;
	}
	
	public boolean isExist(Context context, String url){
		initDB();
		
		String sql = "SELECT * FROM lab_reports WHERE url=?";
		boolean result = true;
		Cursor cr = db.rawQuery(sql, new String[]{url});
		if(cr.getCount() == 0){
			result = false;
		}
		cr.close();
		
		closeDB();
		
		return result;
	}
	
	/**
	 * Changes the first report with the id in memory only. Returns false when no report has the
	 * id.
	 */
	public boolean updateStatus(int id, int status){
		boolean result = false;
		if(mLabReportList != null){
			int size = mLabReportList.size();
			for(int i = 0; i < size; i++){
				LabReport item = mLabReportList.get(i);
				if(item.getId() == id){
					item.setStatus(status);
					result = true;
					break;
				}
			}
		}
		return result;	
	}
}
