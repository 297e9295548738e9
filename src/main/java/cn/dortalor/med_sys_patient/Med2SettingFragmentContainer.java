/*
 * Hosts the settings menu as a child fragment and turns its tap messages into screen switches.
 * Med2SettingFragment posts the what codes below to this fragment's handler, and handleFragmentMsg
 * maps four of them to Med2FragmentFactory screens through switchFragment, passing no arguments.
 * newInstance keeps a single cached container while its activity lives.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Med2SettingFragmentContainer extends Med2BaseFragment {
	static final boolean DEBUG = false;
	private static final String TAG = "MedDocListActivity";

	/**
	 * These what values must match the codes Med2SettingFragment passes to sendMsgToContainer.
	 */
	protected static final int PERSONAL_INFO_CLICKED = 1;
	protected static final int ABOUT_US_CLICKED = 3;
	protected static final int SHARE_CLICKED = 4;
	protected static final int UPDATE_PASSWORD = 5;
	protected static final int USER_ADVICE = 6;

	private static Med2SettingFragmentContainer mFragment = null;

	static Med2SettingFragmentContainer newInstance() {
		// One instance is cached statically, so every call returns the same fragment while its
		// activity lives.
		if (mFragment == null || mFragment.getActivity() == null) {
			// A new container is made when none is cached or the cached one is no longer attached
			// to an activity.
			mFragment = new Med2SettingFragmentContainer();
		}
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.med_parent_fragment, null);

		// A child is added only when the child fragment manager kept none.
		if (getChildFragmentManager().findFragmentById(R.id.content_parent) == null) {
			Med2SettingFragment childFrag = Med2SettingFragment.create();

			getChildFragmentManager().beginTransaction()
					.add(R.id.content_parent, childFrag).commit();
		}
		return v;
	}

	@Override
	protected void handleFragmentMsg(Message msg) {
		int what = msg.what;
		// Empty messages carry a null obj, which the cast accepts; no case reads it.
		Bundle obj = (Bundle) msg.obj;
		switch (what) {
		case PERSONAL_INFO_CLICKED:
			switchFragment(Med2FragmentFactory.PERSONAL_INFO, null);
			break;
		case ABOUT_US_CLICKED:
			switchFragment(Med2FragmentFactory.ABOUT_US, null);
			break;
		case UPDATE_PASSWORD:
			switchFragment(Med2FragmentFactory.UPDATE_PASSWORD, null);
			break;
		case USER_ADVICE:
			switchFragment(Med2FragmentFactory.USER_ADVICE, null);
			break;
		default:
			break;
		}
	}
}
