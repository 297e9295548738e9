/*
 * Keeps a static map from doctor title id to title name. init refills it from a JSON array of
 * objects holding "title_id" and "title_name", and getName looks a name up, returning null for an
 * unknown id.
 */
package cn.dortalor.med_sys_patient;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedDoctorTitle {
	static final boolean DEBUG = false;
	private static final String TAG = "MedDoctorTitle";
	
	private MedDoctorTitle() {}
	
	public static void init(JSONArray docTitleArray)
	{
		if (mDocTitleArray != null)
		{
			mDocTitleArray.clear();
		}
		
		int nTitleNum = docTitleArray.length();
		
		for (int i = 0; i < nTitleNum; i++)
		{
			try {
				JSONObject title = docTitleArray.getJSONObject(i);
				int titleId = title.getInt("title_id");
				String name = title.getString("title_name");
				
				// A repeated title_id keeps the later name. An entry that fails to parse is
				// printed and skipped.
				mDocTitleArray.put(titleId, name);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static SparseArray<String> mDocTitleArray = new SparseArray<String>();

	public static String getName(int titleId)
	{
		return MedDoctorTitle.mDocTitleArray.get(titleId);
	}
	
	
}
