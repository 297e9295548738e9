/*
 * Hosts the lab report screen as a parent fragment whose view holds one Med2LabReportFragment
 * child created with status -1. On creation it registers itself with the main activity as the
 * current fragment. A VIEW_LAB_REPORT_CONTENT message swaps in the report-content fragment,
 * passing along the Bundle carried in the message's obj; other message types are ignored.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Med2LabReportFragmentContainer extends Med2BaseFragment{
	static final boolean DEBUG = false;
    private static final String TAG = "MedDocListActivity";

    /**
     * One shared instance: newInstance returns the same object after the first call, until its
     * activity is gone.
     */
    private static Med2LabReportFragmentContainer mFragment = null;

    /**
     * Message code that handleFragmentMsg turns into a switch to the report-content fragment.
     */
    protected static final int VIEW_LAB_REPORT_CONTENT = 0x01;

    static Med2LabReportFragmentContainer newInstance() {
        if (mFragment == null || mFragment.getActivity() == null)
            mFragment = new Med2LabReportFragmentContainer();
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.med_parent_fragment, null);
        // Adds a child fragment unless the child fragment manager kept one.
        if (getChildFragmentManager().findFragmentById(R.id.content_parent) == null) {
            Med2LabReportFragment childFrag = Med2LabReportFragment.create(-1);

            getChildFragmentManager().beginTransaction().add(R.id.content_parent, childFrag)
                    .commit();
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, the host Med2MainActivity records this fragment as current;
        // mContext must be that activity, or the cast throws ClassCastException.
        super.onCreate(savedInstanceState);        
        ((Med2MainActivity)mContext).setCurrentFragment(this);
    } 
    
    @Override
    protected void handleFragmentMsg(Message msg) {
    	int what = msg.what;
        // obj is cast to Bundle before the message type is checked, so every message reaching here
        // must carry a Bundle or null.
        Bundle bundle = (Bundle)msg.obj;
        switch (what) {
	        case VIEW_LAB_REPORT_CONTENT:
	            switchFragment(Med2FragmentFactory.LAB_REPORT_CONTENT, bundle);
	            break;
        }
    }
}
