/*
 * Lists every doctor in DocList, showing image, name and role, and reports a tapped doctor to the
 * parent reserve container. getData builds one map per doctor in DocList order, so a row's
 * position is also that doctor's index in DocList.getInstance(). A tap sends message code 100 to
 * the parent's handler, with a Bundle holding the doctor's id under "doc_id".
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.dortalor.util.xUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Med2DocListFragment extends Med2BaseFragment implements  View.OnClickListener, AdapterView.OnItemClickListener {
	private final static String TAG = "MedDocListActivity";
	final static boolean DEBUG = false;
	final static long BACK_PRESSED_DELAY = 5000;
	private ListView mDocListView = null;

	/**
	 * A single shared instance lives in this static field, so every newInstance call returns the
	 * same fragment while its activity lives.
	 */
	private  static Med2DocListFragment mFragment = null;
	static Med2DocListFragment newInstance() {
		// A cached fragment that is no longer attached (getActivity returns null) is replaced, so
		// a detached instance is not handed out again.
		if (mFragment == null || mFragment.getActivity() == null) {
			mFragment = new Med2DocListFragment();
		}
		return mFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.med_doc_list_fragment, null);
		setTitleText(v, R.string.reserve);
		mDocListView = (ListView) v.findViewById(R.id.doctorlistView);
		mDocListView.setOnItemClickListener(this);

		// Each map key feeds the view id at the same index: "image" goes to doc_image, "name" to
		// name and "role" to title. DocListViewBinder binds the image value.
		SimpleAdapter adapter = new SimpleAdapter(mContext, getData(),
				R.layout.med_doctor_list_view, new String[] { "image", "name",
						"role" }, new int[] { R.id.doc_image, R.id.name,
						R.id.title });
		adapter.setViewBinder(new DocListViewBinder());
		mDocListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		xUtil.log(TAG, "position = " + position + " id = " + id);
		// position indexes DocList directly. This works only because getData keeps DocList's order
		// and adds no filtering.
		DoctorInfo docInfo = DocList.getInstance().get(position);
		// The parent fragment must be a Med2ReserveFragmentContainer, or this cast throws.
		Handler handler = ((Med2ReserveFragmentContainer)getParentFragment()).getHandler();
		Bundle b = new Bundle();
		b.putInt("doc_id", docInfo.getDoc_id());
		// Code 100 with the Bundle as obj is what the parent's handler receives.
		Message msg = Message.obtain(handler, 100, b);
		handler.sendMessage(msg);
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ArrayList<DoctorInfo> doclist = DocList.getInstance();
		int length = doclist.size();
		for (int i = 0; i < length; i++) {
			DoctorInfo docInfo = doclist.get(i);

			Map<String, Object> map = new HashMap<String, Object>();
			String name = docInfo.getName();
			String role = docInfo.getRole();
			String image = docInfo.getPictureUrl();
			map.put("image", image);
			map.put("name", name);
			map.put("role", role);
			list.add(map);
		}
		return list;
	}


	
}
