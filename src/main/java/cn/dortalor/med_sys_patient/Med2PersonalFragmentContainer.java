/*
 * Acts as the personal-area container: one shared instance whose layout provides content_parent. A
 * doctor's schedule screen is pushed into it when message 100 arrives, and Back pops its child
 * back stack.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Med2PersonalFragmentContainer extends Med2BaseFragment {
	
	private static final String TAG = "MedDocListActivity";
	static final boolean DEBUG = false;
	private static Med2PersonalFragmentContainer mFragment = null;
	static final long BACK_PRESSED_DELAY = 5000;
    
    /**
     * Returns one shared instance that lives in a static field; later calls reuse it while its
     * activity lives.
     */
    static Med2PersonalFragmentContainer newInstance() {
    	// A new instance replaces the stored one once that one has no activity.
    	if (mFragment == null || mFragment.getActivity() == null)
    		mFragment = new Med2PersonalFragmentContainer();
    	return mFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	View v = inflater.inflate(R.layout.med_parent_fragment, null);    	
    	return v;   	
    }
    

      
    private void switchToConfirmBookingFragment(int docId) {
		Med2ScheduleDocFragment childFrag = Med2ScheduleDocFragment.create(docId);
	    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    ft.replace(R.id.content_parent, childFrag);
	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	    // Adding to the child back stack lets onBackKeyDown pop back to the previous child view.
	    ft.addToBackStack(null);
	    ft.commit();
	}  
    
    public boolean onBackKeyDown() {
    	boolean handled = false;
    	FragmentManager fm = getChildFragmentManager();
    	// Pops one entry. When the stack is empty, it returns false so the activity handles Back.
    	if (fm.getBackStackEntryCount() > 0) {
    		fm.popBackStack();
    		handled = true;
    	}
		return handled;    		
	}
    
    protected void handleFragmentMsg(Message msg) {
		int what = msg.what;
		// msg.obj must be a Bundle; for what 100, doc_id defaults to 0 when absent.
		Bundle b = (Bundle) (msg.obj);
		
		switch (what) {
			// show the doctor's schedule
			case 100: {
				int docId = b.getInt("doc_id", 0);
				switchToConfirmBookingFragment(docId);
				break;
			}				                 			
        }    		
	}  	
}
