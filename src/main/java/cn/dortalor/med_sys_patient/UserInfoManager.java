/*
 * Keeps the logged-in patient's id, session id, name and bar code in a process-wide singleton and
 * copies them to a private SharedPreferences file. The constructor loads the saved values.
 * setUserInfo and every setter write all four fields back through storeUserInfo. resetPatientInfo
 * restores the defaults in memory and in storage, and also blanks the health-tip check date.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager
{
	private static final String TAG = "UserInfoManager";
	static final boolean DEBUG = false;

	private static UserInfoManager mUserInfoManager = null;
	private int patId;	
	private int sessionId;
	private String name;

	private String barCode;
	private Context mContext;
	
	private static SQLiteDatabase db;	
	private UserInfoManager(Context context)
	{
		this.patId = MedConst.INVALID_PAT_ID;
		init(context);		
	}
	
	static public UserInfoManager getInstance(Context context)
	{
		if(mUserInfoManager == null)
		{
			// Keeping the application context means the singleton does not hold an activity; the
			// Context of later calls is ignored.
			mUserInfoManager = new UserInfoManager(context.getApplicationContext());			
		}
		return mUserInfoManager;
	}

	public void init(Context context)
	{
		mContext = context;
		readUserInfo();
	}

	public void setUserInfo(JSONObject obj)
	{
		if (obj != null)
		{
			try
			{
				// All four keys are required. Fields are assigned one by one, so if record_id is
				// missing, patId and sessionId are already changed in memory but storeUserInfo is
				// skipped.
				this.patId = obj.getInt("pat_id");
				this.sessionId = obj.getInt("session_id");
				this.barCode = obj.getString("record_id");
				this.name = obj.getString("name");
				
				storeUserInfo();				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void storeUserInfo()
	{
		SharedPreferences sp = mContext.getSharedPreferences(MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putInt(MedConst.SHARE_PAT_ID, patId);
		editor.putInt(MedConst.SHARE_SESSION_ID, this.sessionId);
		editor.putString(MedConst.SHARE_USER_NAME, this.name);		
		editor.putString(MedConst.SHARE_BARCODE, this.barCode);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	private void readUserInfo()
	{
		SharedPreferences sp = mContext.getSharedPreferences(MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
		sp.getString(MedConst.SHARE_HEALTH_TIP_CHECK_DATE, "");
		
		// read current login user information
		this.patId = sp.getInt(MedConst.SHARE_PAT_ID, MedConst.INVALID_PAT_ID);
		// With nothing saved, the defaults are the invalid patient id, session -1 and empty name
		// and bar code, so isGuest returns true.
		this.sessionId = sp.getInt(MedConst.SHARE_SESSION_ID, -1);
		this.name = sp.getString(MedConst.SHARE_USER_NAME, "");
		this.barCode = sp.getString(MedConst.SHARE_BARCODE, "");
	}
	
	public int getPatientID()
	{
		return this.patId;
	}
	
	public boolean isGuest()
	{
		// Both INVALID_PAT_ID and 0 count as no logged-in patient.
		return this.patId == MedConst.INVALID_PAT_ID || this.patId == 0;
	}
	
	public void resetPatientInfo()
	{
		this.patId = MedConst.INVALID_PAT_ID;
		this.sessionId = -1;
		this.name = "";		
		this.barCode = "";

		SharedPreferences sp = mContext.getSharedPreferences(MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putInt(MedConst.SHARE_PAT_ID, this.patId);
		editor.putInt(MedConst.SHARE_SESSION_ID, this.sessionId);
		editor.putString(MedConst.SHARE_USER_NAME, this.name);		
		editor.putString(MedConst.SHARE_BARCODE, this.barCode);
		editor.putString(MedConst.SHARE_HEALTH_TIP_CHECK_DATE, "");
		editor.commit();
	}
	
	public void setPatientID(int id)
	{
		this.patId = id;
		this.storeUserInfo();
	}

	public String getBarCode()
	{
		return barCode;
	}
	
	public void setBarCode(String barcode)
	{
		this.barCode = barcode;
		this.storeUserInfo();
	}
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		this.storeUserInfo();
	}
	public int getSessionId()
	{
		return sessionId;
	}
	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
		this.storeUserInfo();
	}	
}
