package cn.dortalor.med_sys_patient;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static map from title id to title name, filled by init from the server's JSON array.
 */
public class MedDoctorTitle {
	static final boolean DEBUG = false;
	private static final String TAG = "MedDoctorTitle";
	
	private MedDoctorTitle() {}
	
	/**
	 * Replaces earlier contents. An entry that fails to parse is skipped and the rest still load.
	 * A repeated title_id keeps the later name.
	 */
	public static void init(JSONArray docTitleArray)
	{
		if (mDocTitleArray != null)
		{
			mDocTitleArray.clear();
		}
		
		int nDocNum = docTitleArray.length();
		
		for (int i = 0; i < nDocNum; i++)
		{
			try {
				JSONObject doc = docTitleArray.getJSONObject(i);
				int doc_id = doc.getInt("title_id");
				String name = doc.getString("title_name");
				
				mDocTitleArray.put(doc_id, name);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static SparseArray<String> mDocTitleArray = new SparseArray<String>();

	/**
	 * Returns null for an id that init did not load.
	 */
	public static String getName(int docID)
	{
		return MedDoctorTitle.mDocTitleArray.get(docID);
	}
	
	
}
