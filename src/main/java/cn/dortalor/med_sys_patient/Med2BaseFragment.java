/*
 * Base for the app's fragments. On create it caches the hosting activity as context, gets the
 * MedController, lets subclasses add actions to a local-broadcast filter, and registers itself in
 * Med2MainActivity's fragment map under its class name; onDestroy unregisters the receiver and
 * removes the map entry. Most protected hooks here return false or do nothing, and subclasses
 * override them. switchFragment swaps child fragments into R.id.content_parent with back-stack
 * entries that onBackKeyDown pops. Messages sent through getHandler reach handleFragmentMsg.
 */
package cn.dortalor.med_sys_patient;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

public class Med2BaseFragment extends Fragment implements View.OnClickListener {
	static final boolean DEBUG = false;
	
	private static final String TAG = "MedBaseFragment";

	protected Context mContext;
	protected MedController medController;
	protected ProgressDialog pDialog;
	protected Med2BaseFragment mCurrentChildFragment;
	
	/**
	 * Ignores null intents and passes every other one to onReceiveBroadcast, whatever its action.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				String action = intent.getAction();
				xUtil.log(TAG, "receive intent " + (action == null ? "null" : action));
				onReceiveBroadcast(context, intent);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		
		// The activity is later cast to Med2MainActivity, so the fragment must be hosted by one.
		mContext = getActivity();
		
		medController = MedController.getInstance(mContext);
		// registerBroadcast runs before registerReceiver so that subclass actions are in the
		// filter at registration.
		IntentFilter ifilter = new IntentFilter();
		registerBroadcast(ifilter);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, ifilter);

		xUtil.log(TAG, "class name = " + getClass().getName());
		
		((Med2MainActivity)mContext).addToFragmentMap(getClass().getName(), this);
		
		mCurrentChildFragment = null;
	}
	
	protected void registerBroadcast(IntentFilter ifilter){
		
	}
	
	protected boolean onReceiveBroadcast(Context context, Intent intent){
		return false;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	protected void showProcessingDialog(){
		showProcessingDialog(true);
	}
	
	/**
	 * Each call creates a new dialog and replaces pDialog, so dismissProcessingDialog reaches only
	 * the latest one.
	 */
	protected void showProcessingDialog(boolean cancelable){
		String processing = getResources().getString(R.string.processing);
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(processing);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(cancelable);
		pDialog.show();
	}
	
	protected void dismissProcessingDialog(){
		if(pDialog != null){
			pDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		xUtil.log(TAG, "onDestroy");
		// Uses the same mContext and class-name key as onCreate, so both registrations are undone.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		
		((Med2MainActivity)mContext).removeFromFragmentMap(getClass().getName());
	}
	
	@Override
	public void onClick(View v){
		xUtil.log(TAG, "onClick");
	}
	
	protected boolean handleMsg(Message msg){
		return false;
	}
	
	protected void handleFragmentMsg(Message msg){
	}
	
	protected void toast(int resId){
		Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();		
	}
	
	protected void setTitleText(View v, int resId){
		((TextView)v.findViewById(R.id.navigation_title)).setText(resId);
	}
	
	protected void setLeftButtonVisibility(View v, int visibility){
		((Button)v.findViewById(R.id.navigation_left_button)).setVisibility(visibility);
	}
	
	protected void sendMsgToMain(Message msg){
	}
	
	/**
	 * Returns true when a child fragment was popped, telling the caller the back key was handled
	 * here.
	 */
	public boolean onBackKeyDown(){
		FragmentManager fm = getChildFragmentManager();
		boolean ret = false;
		if(fm.getBackStackEntryCount() > 0){
			fm.popBackStack();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Each call adds one back-stack entry. mCurrentChildFragment records the last fragment
	 * switched to, and onBackKeyDown does not change it.
	 */
	protected void switchFragment(int fragmentIndex, Bundle b){
		Med2BaseFragment childFrag = Med2FragmentFactory.createFragment(fragmentIndex, b);
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_parent, childFrag);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
		
		mCurrentChildFragment = childFrag;
	}
	
	protected boolean loadFragment(int fragmentIndex){
		return false;
	}
	
	protected boolean handleSearchIntent(Intent intent){
		return false;
	}
	
	protected boolean onActivityResultFragment(int requestCode, int resultCode, Intent data){
		return false;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			handleFragmentMsg(msg);
		}

	};
	
	public Handler getHandler(){
		return mHandler;
	}
}
