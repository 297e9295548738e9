/*
 * Holds the doctors parsed from a server JSON array in one static list and looks them up by doctor
 * id. setDoctors clears the list before parsing, so getInstance, getRole and getItem see only the
 * last array passed in. The private constructor leaves the static members as the only way in.
 */
package cn.dortalor.med_sys_patient;

import cn.dortalor.util.xUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocList extends ArrayList<DoctorInfo> {
	private static final long serialVersionUID = 1L;
	
	private static final String TAG = "DocList";
	static final boolean DEBUG = false;
	
	public static ArrayList<DoctorInfo> mDocList = new ArrayList<DoctorInfo>();
	
	private DocList(){
		
	}
	
	public static ArrayList<DoctorInfo> getInstance(){
		return mDocList;
	}
	
	/**
	 * Parses entries in order. A missing or mistyped field stops parsing and returns false, but
	 * the doctors added before it stay: a bad third entry leaves two doctors. A null array returns
	 * false and leaves the list empty.
	 */
	public static boolean setDoctors(JSONArray docArray){
		mDocList.clear();
		if(docArray != null){
			int length = docArray.length();
			
			for(int i = 0; i < length; i++){
				try {
					JSONObject obj = docArray.getJSONObject(i);
					int doc_id = obj.getInt("doc_id");
					xUtil.log("doc_id = " + doc_id);
					String name = obj.getString("name");
					int sex = obj.getInt("sex");
					// The stored role is the title name that MedDoctorTitle looks up from
					// title_id, not a raw JSON field.
					String role = MedDoctorTitle.getName(obj.getInt("title_id"));
					String des = obj.getString("description");
					String address = obj.getString("address");
					String phone = obj.getString("phone");
					String pictureUrl = obj.getString("picture_url");
					// The description is passed in the constructor's resume slot, and address
					// comes before it, so argument order differs from parse order.
					DoctorInfo doctorInfoInstance = new DoctorInfo(doc_id, 
							name, sex, role, address, des, phone, pictureUrl);
					mDocList.add(doctorInfoInstance);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			return true;
		}else{
			return false;
		}
	} 
	
	/**
	 * Linear scan that keeps the first match when ids repeat; returns null when no doctor has the
	 * id.
	 */
	public static String getRole(int docId){
		String role = null;
		int docSize = mDocList.size();
		for(int i = 0; i < docSize; i++){
			DoctorInfo item = mDocList.get(i);
			if(item.getDoc_id() == docId){
				role = item.getRole();
				break;
			}
		}
		
		return role;
	}
	
	public static DoctorInfo getItem(int docId){
		int size = mDocList.size();
		for(int i = 0; i < size; i++){
			DoctorInfo info = mDocList.get(i);
			if(info.getDoc_id() == docId){
				return info;
			}
		}
		return null;
	}
}
