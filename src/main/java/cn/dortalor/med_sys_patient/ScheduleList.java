/*
 * Parses a JSON array of schedule entries into one shared static list of ScheduleItem objects,
 * which getInstance returns. setScheduleList clears that list first, then adds one item per entry.
 * It returns false on null input or on a missing key or bad date, keeping whatever items were
 * already added.
 */
package cn.dortalor.med_sys_patient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleList extends ArrayList<ScheduleItem> 
{
	private static final long serialVersionUID = 1L;
	static public ArrayList<ScheduleItem> mSchList = new ArrayList<ScheduleItem>();
	
	private ScheduleList()
	{
		
	}
	
	static public ArrayList<ScheduleItem> getInstance()
	{
		return ScheduleList.mSchList;
	}
	
	static public boolean setScheduleList(JSONArray list)
	{
		// Clearing comes before the null check, so a null argument also leaves the shared list
		// empty.
		mSchList.clear();
		if(list == null)
		{
			return false;
		}
		int len = list.length();
		JSONObject obj;
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		try 
		{
			for(int i = 0;i< len;i++)
			{
				obj = list.getJSONObject(i);
				if(obj != null)
				{
					boolean am = obj.getInt("period_type") == MedConst.AM;
					// Example: max_pat_num 10 with reserved 10 gives no vacancy; reserved 9 gives
					// a vacancy.
					boolean vacancy = (obj.getInt("max_pat_num") - obj.getInt("reserved")) > 0; 
					
					int expert = 0;
					if (obj.has("expert"))
					{
						expert = obj.getInt("expert");
					}
					
					ScheduleItem item = new ScheduleItem(dateFormatter.parse(obj.getString("sch_date")), vacancy, am, expert);
					mSchList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
