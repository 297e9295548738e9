/*
 * Hosts the health-tip screens in one content_parent area and routes messages between them. It
 * starts with the tip list, or keeps a child already restored there. HEALTH_TIP_CLICKED switches
 * back to the list. VIEW_HEALTH_TIP_CONTENT switches to the content fragment, passing on the url
 * Bundle. loadFragment does not switch directly but posts HEALTH_TIP_CLICKED to its own handler.
 * Search intents are passed to mCurrentChildFragment.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Med2HealthTipFragmentContainer extends Med2BaseFragment {
	private static final String TAG = "MedDocListActivity";
	final static boolean DEBUG = false;
	protected static final int HEALTH_TIP_NOTIFICATION 	= 5;
	protected static final int HEALTH_TIP_CLICKED 				= 2;
	protected static final int VIEW_HEALTH_TIP_CONTENT 	= 10;

	private static Med2HealthTipFragmentContainer mFragment = null;

	static Med2HealthTipFragmentContainer newInstance() {
		if (mFragment == null || mFragment.getActivity() == null) {
			mFragment = new Med2HealthTipFragmentContainer();
		}
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.med_parent_fragment, null);
		// A child kept by the child fragment manager (after a recreation) is shown again as it was.
		Med2BaseFragment childFrag = (Med2BaseFragment) getChildFragmentManager().findFragmentById(R.id.content_parent);
		if (childFrag == null) {
			childFrag = Med2HealthTipFragment.create();
			this.getChildFragmentManager().beginTransaction()
					.add(R.id.content_parent, childFrag).commit();
		}
		// This gives handleSearchIntent a target once the view exists.
		mCurrentChildFragment = childFrag;
		return v;
	}

	@Override
	protected boolean loadFragment(int fragmentIndex) {
		boolean ret = false;
		if (fragmentIndex == Med2FragmentFactory.HEALTH_TIP) {
			// Only HEALTH_TIP is accepted. Sending the message defers the switch to the handler
			// instead of doing it inside this call.
			getHandler().sendEmptyMessage(HEALTH_TIP_CLICKED);
			ret = true;
		}
		return ret;
	}

	@Override
	protected void handleFragmentMsg(Message msg) {
		int what = msg.what;
		// For HEALTH_TIP_CLICKED, obj may be null. That Bundle is not used, since null is passed
		// for HEALTH_TIP.
		Bundle b = (Bundle) msg.obj;
		switch (what) {
		case HEALTH_TIP_CLICKED:
			switchFragment(Med2FragmentFactory.HEALTH_TIP, null);
			break;
		case VIEW_HEALTH_TIP_CONTENT:
			switchFragment(Med2FragmentFactory.HEALTH_TIP_CONTENT, b);
			break;
		}
	}

	@Override
	protected boolean handleSearchIntent(Intent intent) {
		// onCreateView must have run first, or mCurrentChildFragment is null and this throws.
		return mCurrentChildFragment.handleSearchIntent(intent);
	}
}
