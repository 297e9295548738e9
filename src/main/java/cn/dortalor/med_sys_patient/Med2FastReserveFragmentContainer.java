/*
 * Holds the quick-reservation flow in one content_parent area. It starts with the schedule
 * fragment and moves to the confirm booking fragment when its handler gets code 100. newInstance
 * keeps one shared container while its activity lives.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Med2FastReserveFragmentContainer extends Med2BaseFragment {
	private static final String TAG = "MedDocListActivity";
	final static boolean DEBUG = false;
	final static long BACK_PRESSED_DELAY = 5000;

	private static Med2FastReserveFragmentContainer mFragment = null;

	/**
	 * The static field keeps one shared container for every caller while its activity lives.
	 */
	static Med2FastReserveFragmentContainer newInstance() {
		if (mFragment == null || mFragment.getActivity() == null) {
			mFragment = new Med2FastReserveFragmentContainer();
		}
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.med_parent_fragment, null);
		// The schedule fragment is the first child placed in content_parent, unless the child
		// fragment manager kept one.
		if (getChildFragmentManager().findFragmentById(R.id.content_parent) == null) {
			Med2ScheduleFragment childFrag = Med2ScheduleFragment.create();
			this.getChildFragmentManager().beginTransaction()
					.add(R.id.content_parent, childFrag).commit();
		}
		return v;
	}
	
	private void switchToConfirmBookingFragment() {
		// replace removes whatever child is in content_parent, so the schedule fragment is taken
		// off the screen.
		Med2ConfirmBookingFragment childFrag = new Med2ConfirmBookingFragment();
		this.getChildFragmentManager().beginTransaction()
				.replace(R.id.content_parent, childFrag).commit();
	}

	@Override
	protected void handleFragmentMsg(Message msg) {
		int what = msg.what;
		switch(what) {
		
		// Code 100 is the only one acted on. Any other code falls through the switch and is
		// ignored.
		case 100:
			switchToConfirmBookingFragment();
			break;
		}
	}
}
