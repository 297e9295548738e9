/*
 * Hosts the appointment-booking screens as child fragments in R.id.content_parent. onCreateView
 * adds a doctor list child unless one is already there. When a child sends message 100 with a
 * doc_id, handleFragmentMsg swaps in that doctor's schedule fragment and puts the swap on the back
 * stack, so Back returns to the list.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Med2ReserveFragmentContainer extends Med2BaseFragment {
    private static final String TAG = "MedDocListActivity";
    static final boolean DEBUG = false;
    static final long BACK_PRESSED_DELAY = 5000;

    /**
     * One shared instance: newInstance returns it on every call after the first, until its
     * activity is gone.
     */
    private static Med2ReserveFragmentContainer mFragment = null;

    public Med2ReserveFragmentContainer() {
    }

    /**
     * Reuses the static instance while it still has an activity; otherwise it creates a new one.
     */
    static Med2ReserveFragmentContainer newInstance() {
        if (mFragment == null || mFragment.getActivity() == null) {
            mFragment = new Med2ReserveFragmentContainer();
        }
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.med_parent_fragment, null);

        // A doctor list child is added only when the child fragment manager kept none.
        if (getChildFragmentManager().findFragmentById(R.id.content_parent) == null) {
            Med2DocListFragment childFrag = Med2DocListFragment.newInstance();

            getChildFragmentManager().beginTransaction().add(R.id.content_parent, childFrag)
                    .commit();
        }

        return v;
    }

    /**
     * Replacing the child and adding the transaction to the back stack lets Back restore the
     * doctor list.
     */
    private void switchToConfirmBookingFragment(int docId) {
        Med2ScheduleDocFragment childFrag = Med2ScheduleDocFragment.create(docId);

        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();

        ft.replace(R.id.content_parent, childFrag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);

        ft.commit();
    }

    @Override
    protected void handleFragmentMsg(Message msg) {
        final int what = msg.what;
        // The cast happens before the switch, so every message reaching here must carry a Bundle
        // or null in obj; message 100 needs a non-null Bundle.
        final Bundle bundle = (Bundle) msg.obj;

        switch (what) {
            // a doctor was picked for an appointment
            case 100:
                // A missing doc_id gives 0, which is passed on to the schedule fragment.
                final int docId = bundle.getInt("doc_id", 0);
                switchToConfirmBookingFragment(docId);
                break;
            default:
                break;
        }
    }

}
