/*
 * Keeps the current patient's health tips in a static in-memory list mirrored to the local SQLite
 * table health_tips, with rows scoped by the patient id from UserInfoManager. The singleton
 * constructor creates the table and then loads the patient's rows newest first. setHealthTips
 * merges server JSON into both the list and the table by url, updateStatus changes one tip in
 * both, and queryList filters the list by title. The database handle comes from MedUtil, is
 * fetched lazily and reused, and closeDB does nothing.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.dortalor.util.xUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthTipManager extends ArrayList<PatientOrder> {
	private static final long serialVersionUID = 1L;
	
	private static final String TAG = "HealthTipManager";
	private static final boolean DEBUG = false;
	
	/**
	 * Built by the first getInstance call, which keeps that call's context; contexts passed to
	 * later calls are ignored.
	 */
	private static HealthTipManager mHealthTipManager = null;
	public static final int ALL_ITEMS = 0;
	
	/**
	 * readFromDB appends to this list and clears it only when the patient has no rows.
	 */
	public static ArrayList<HealthTip> mHealthTipList = new ArrayList<HealthTip>();
	private SQLiteDatabase db;	
	private Context mContext;
	
	public static HealthTipManager getInstance(Context context){
		if(mHealthTipManager == null){
			mHealthTipManager = new HealthTipManager(context);
		}
		return mHealthTipManager;
	}
	
	/**
	 * init must run first because initDB reads mContext, and createTable must run before
	 * readFromDB so the SELECT finds the table.
	 */
	private HealthTipManager(Context context){
		init(context);
		createTable();
		readFromDB();
	}
	
	public void init(Context context){
		mContext = context; 
	}
	
	public ArrayList<HealthTip> getList(){
		return mHealthTipList;
	}
	
	/**
	 * Returns true only when at least one tip whose url is not yet in the list was added, and each
	 * such tip goes to both the list and the table. A null or empty array returns false. A
	 * JSONException stops the loop and returns false even when earlier tips were already added.
	 */
	public boolean setHealthTips(JSONArray array){
		xUtil.log(TAG, "setHealthTips array = " + array);
		boolean hasNewItem = false;
		if(array != null){
			int length = array.length();
			if(length > 0){
				try {
					for(int i = 0; i < length; i++){
						JSONObject obj = array.getJSONObject(i);
						if(obj != null){
							HealthTip item = new HealthTip(obj);
							if(!isInList(item)){
								hasNewItem = true;
								mHealthTipList.add(item);
								addItemToDB(item);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return hasNewItem;
	}
	
	/**
	 * Matches on the url string only; ids and titles are ignored. Linear in list size.
	 */
	public boolean isInList(HealthTip item){
		int size = mHealthTipList.size();
		for(int i = 0; i < size; i++){
			HealthTip ht = mHealthTipList.get(i);
			if(ht.getUrl().equals(item.getUrl())){
				return true;
			}
		}
		return false;
	}
	
	public void initDB(){
		if(db == null){
			db = MedUtil.getDBInstance(mContext);
		}
	}
	
	public void closeDB(){
	}
	
	public void createTable(){
		initDB();
		
		db.execSQL("CREATE TABLE IF NOT EXISTS health_tips (" +
						"id INTEGER, " +
						"pat_id INTEGER, " +
						"title varchar(50), " +
						"pic_url varchar(200), " +
						"content varchar(100), " +
						"url varchar(200) default NULL, " +
						"status SMALLINT, " +
						"date Date" +
					")");
		
		closeDB();
	}
	
	/**
	 * Inserts every listed tip through addItemToDB; unlike setHealthTips, it does not check the
	 * url first.
	 */
	public void writeToDB(){
		if(mHealthTipList != null){
			initDB();
			
			int size = mHealthTipList.size();
			for(int i = 0; i < size; i++){
				
				HealthTip item = mHealthTipList.get(i);
				addItemToDB(item);
				
			}
			
			closeDB();
		}		
	}
	
	/**
	 * Only rows for the current patient id are read. Ordering by the date text works because
	 * addItemToDB writes "yyyy-MM-dd HH:mm:ss", whose text order matches time order.
	 */
	public void readFromDB(){
		xUtil.log(TAG, "read health tips from local db. patId = " + UserInfoManager.getInstance(mContext).getPatientID());
		initDB();
		
		String sql = "SELECT * FROM health_tips WHERE pat_id=? ORDER BY date DESC";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(UserInfoManager.getInstance(mContext).getPatientID())});
		int count = cr.getCount();
		
		// With zero rows the list is emptied; otherwise the rows are appended to whatever the list
		// already holds.
		if(count == 0){
			mHealthTipList.clear();
		}
		
		while(cr.moveToNext()){
			int id = cr.getInt(cr.getColumnIndex("id"));
			String title = cr.getString(cr.getColumnIndex("title"));
			String url = cr.getString(cr.getColumnIndex("url"));
			String pic_url = cr.getString(cr.getColumnIndex("pic_url"));
			String content = cr.getString(cr.getColumnIndex("content"));
			int status = cr.getInt(cr.getColumnIndex("status"));
			Date date = MedUtil.formatStringToDate(cr.getString(cr.getColumnIndex("date")));
			HealthTip item = new HealthTip(id, title, pic_url, content, url, status, date);
			
			mHealthTipList.add(item);
		}
		
		cr.close();
		
		closeDB();
	}
	
	/**
	 * Binds all eight columns as strings in column order. The patient id is read from
	 * UserInfoManager at call time, not from the tip.
	 */
	public void addItemToDB(HealthTip item){
		initDB();
		
		int patId = UserInfoManager.getInstance(mContext).getPatientID();
		
		String sql = "INSERT INTO health_tips (id, pat_id, title, pic_url, content, url, " +
					"status, " +
					"date) " +
					"VALUES(?,?,?,?,?,?,?,?)";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(item.getId()), 
				String.valueOf(patId), 
				item.getTitle(), 
				item.getPic_url(), 
				item.getContent(), 
				item.getUrl(), 
				String.valueOf(item.getStatus()), 
				MedUtil.formatDateToString(item.getDate(), "yyyy-MM-dd HH:mm:ss")
				});
		// A cursor with no rows is logged as an insert failure.
		if(cr.getCount() <= 0){
			Log.e(TAG, "insert message info sqlite failed!");
		}
		
		cr.close();
		closeDB();
	}
	
	/**
	 * Looks up by id within the current patient's rows.
	 */
	public boolean isExist(int id){
		initDB();
		
		String sql = "SELECT * FROM health_tips WHERE id=? AND pat_id=?";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(id), String.valueOf(UserInfoManager.getInstance(mContext).getPatientID())});
		boolean result = true;
		if(cr.getCount() == 0){
			result = false;
		}
		cr.close();
		
		closeDB();
		
		return result;
	}
	
	/**
	 * Looks up by url within the current patient's rows.
	 */
	public boolean isExist(String url){
		initDB();
		
		String sql = "SELECT * FROM health_tips WHERE url=? AND pat_id=?";
		boolean result = true;
		Cursor cr = db.rawQuery(sql, new String[]{url, String.valueOf(UserInfoManager.getInstance(mContext).getPatientID())});
		if(cr.getCount() == 0){
			result = false;
		}
		cr.close();
		
		closeDB();
		
		return result;
	}
	
	/**
	 * Returns the greatest stored date text for the current patient. MAX compares text, which
	 * orders correctly for the "yyyy-MM-dd HH:mm:ss" form written by addItemToDB.
	 */
	public String getLatestDate(){
		String latestDate = "";
		initDB();
		
		String sql = "SELECT MAX(date) AS date FROM health_tips WHERE pat_id=?";
		Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(UserInfoManager.getInstance(mContext).getPatientID())});
		int count = cr.getCount();
		if(count >= 0){
			while(cr.moveToNext()){
				latestDate = cr.getString(cr.getColumnIndex("date"));
			}
		}
		
		xUtil.log(TAG, "readFromDB mHealthTipList latest_date = " + latestDate);
		
		cr.close();
		
		closeDB();
		
		return latestDate;
	}
	
	/**
	 * Changes the first tip with the id in memory and then in the table. When no tip has the id,
	 * it returns false and the table is untouched.
	 */
	public boolean updateStatus(int id, int status){
		boolean result = false;
		if(mHealthTipList != null){
			int size = mHealthTipList.size();
			for(int i = 0; i < size; i++){
				HealthTip item = mHealthTipList.get(i);
				if(item.getId() == id){
					item.setStatus(status);
					updateItemStatusInDB(item);
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private void updateItemStatusInDB(HealthTip item){
		initDB();
		
		String sql = "UPDATE health_tips SET status=? WHERE id=? AND pat_id=?";
		// execSQL runs the statement right away; an unread rawQuery cursor would not
		db.execSQL(sql, new String[]{String.valueOf(item.getStatus()), 
				String.valueOf(item.getId()), 
				String.valueOf(UserInfoManager.getInstance(mContext).getPatientID())});
		
		closeDB();
	}
	
	/**
	 * Case-insensitive substring match on titles: "flu" matches "Flu Season". An empty query
	 * matches every tip, since indexOf("") is 0. The returned list is new but holds the same tip
	 * objects.
	 */
	public ArrayList<HealthTip> queryList(String query){
		ArrayList<HealthTip> list = new ArrayList<HealthTip>();
		for (HealthTip ht : mHealthTipList) {
			if (ht.getTitle().toLowerCase().indexOf(query.toLowerCase()) != -1) {
				list.add(ht);
			}
		}
		return list;
	}
}
