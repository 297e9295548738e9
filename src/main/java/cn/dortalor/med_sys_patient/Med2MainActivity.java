/*
 * Shows a tab strip and a ViewPager over three of six content containers; pager position j maps to
 * slot ENABLED_PAGES[j] in the matching icon, text and class arrays. Tab clicks and page swipes
 * both end in setTabState, which enables the selected tab and disables the previous one. Container
 * fragments are kept in mFragmentMap by class name. The pager reuses these containers, and
 * controller messages, activity results, search intents and Back presses are offered to them. A
 * notification intent selects both a tab and a child screen with one encoded index.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;

import cn.dortalor.util.ExitApplication;
import cn.dortalor.util.xUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class Med2MainActivity extends FragmentActivity {
	private static final boolean DEBUG = false;	
	private static final String TAG = "Med2MainActivity";
	/**
	 * The three arrays below and PARENT_FRAGMENTS are parallel: each index 0 to 5 is one slot.
	 */
	private static final int [] TABS_IMG_DISABLE = {
			R.drawable.ic_fast_reserve_2x,
			R.drawable.ic_reserve_2x,
			R.drawable.ic_user_2x,
			R.drawable.ic_report_6x,
			R.drawable.ic_reserve_6x,
			R.drawable.ic_setting_6x,
	};
	private static final int [] TABS_IMG_ENABLE = {
			R.drawable.ic_fast_reserve_s_2x,
			R.drawable.ic_reserve_s_2x,
			R.drawable.ic_user_s_2x,
			R.drawable.ic_report_s_6x,
			R.drawable.ic_reserve_s_6x,
			R.drawable.ic_setting_s_6x,
	};	
	private static final Class<?> [] PARENT_FRAGMENTS = {
			Med2FastReserveFragmentContainer.class,
			Med2ReserveFragmentContainer.class,
			Med2PersonalFragmentContainer.class,
			Med2LabReportFragmentContainer.class,
			Med2HealthTipFragmentContainer.class,		    
			Med2SettingFragmentContainer.class,
	};
	/**
	 * Maps pager position to slot: position 0 is slot 3 (report), 1 is slot 4 (health tip), 2 is
	 * slot 5 (setting).
	 */
	private static final int[] ENABLED_PAGES = {3, 4, 5};
	private int[] TABS_TEXT = {
			R.string.fast_reserve,
			R.string.reserve,
			R.string.user,
			R.string.report,
			R.string.health_tip,
			R.string.setting,
	};
	/**
	 * Sized for all six slots, but only the slots in ENABLED_PAGES get a tab; slots 0 to 2 stay
	 * null.
	 */
	private TabLinearLayout[] mBtnTabs = new TabLinearLayout[TABS_TEXT.length];
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TabWidget mTabWidget;
	protected MedController medController;
	/**
	 * Keyed by container class name; changed only through addToFragmentMap and
	 * removeFromFragmentMap.
	 */
	private Map<String, Med2BaseFragment> mFragmentMap = new HashMap<String, Med2BaseFragment>();
	/**
	 * A pager position (0 to 2), not a slot index.
	 */
	private int mOldPosition = 0;
	private Med2BaseFragment mCurrentFragment = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.med_main_activity);
        medController = MedController.getInstance(this);
        // The handler is set before getDocTitle, so its reply reaches mUiHandler.
        medController.setUIHandler(mUiHandler);
        ExitApplication.getInstance().addActivity(this);
        // The doctors are loaded once their titles are in: GET_TD_DOC_TITLE, then GET_DOCTORS_LIST
        // (MedController.loadDoctors).
        medController.getDocTitle();
        mTabWidget = (TabWidget)findViewById(R.id.tabWidget);  
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) { 
            mTabWidget.setStripEnabled(false);
        }              
        
        int length = ENABLED_PAGES.length;
        
        for (int j = 0; j < length; j++) {
        	int i = ENABLED_PAGES[j];
            mBtnTabs[i] = new TabLinearLayout(this, TABS_IMG_DISABLE[i], TABS_IMG_ENABLE[i], TABS_TEXT[i]);
            mBtnTabs[i].setClickable(true);
            mBtnTabs[i].setFocusable(true);
            // The tag is the pager position j, not the slot i; mTabClickListener reads it back.
            mBtnTabs[i].setTag(j);
            mTabWidget.addView(mBtnTabs[i]);
            mBtnTabs[i].setOnClickListener(mTabClickListener);
        }
	
        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // A limit of 3 with only 3 pages keeps every page alive, so each container stays in place
        // to receive messages.
        mViewPager.setOffscreenPageLimit(length);
        
        // The first click runs setCurrentItem(0) and setTabState(0). With mOldPosition already 0,
        // slot 3 is disabled and then enabled, and ends up enabled.
        mBtnTabs[ENABLED_PAGES[0]].performClick();
        // Started by a notification, the main screen opens the tab it names, as onNewIntent does.
        if (getIntent().hasExtra(MedConst.EXTRA_FRAGMENT_INDEX))
        	setPageByIntent(getIntent());
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// As in MedBaseActivity: the controller holds a single UI handler, so replies reach the
		// screen in front again once a screen opened above this one closes.
		medController.setUIHandler(mUiHandler);
	}

	@Override
	protected void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
			mCurrentFragment.handleSearchIntent(intent);
		else {
			setIntent(intent);
			setPageByIntent(intent);
		}
	}
	 
	private void setPageByIntent(Intent intent) {
		int fragmentIndex = intent.getIntExtra(MedConst.EXTRA_FRAGMENT_INDEX, -1);
		if (fragmentIndex != -1) {
			// The hundreds digit picks the slot. For example, 402 / 100 = 4 opens the health tip
			// tab, and then loadFragment(402) runs on that container. If the container is not yet
			// in the map, only the tab changes.
			int containerIndex = fragmentIndex / 100;
			mBtnTabs[containerIndex].performClick();
			Med2BaseFragment f = mFragmentMap.get(PARENT_FRAGMENTS[containerIndex].getName());
			if (f != null)
				f.loadFragment(fragmentIndex);
		}	
		else
			Log.e(TAG, "error when start notification for fragmentIndex = " + fragmentIndex);		
	}
	
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// When the position changes, setCurrentItem also fires onPageSelected, which calls
	    	// setTabState again. The second call disables and then re-enables the same tab.
	    	int position = (Integer)v.getTag();
	    	mViewPager.setCurrentItem(position);
	    	setTabState(position);
	    }
	};
	
    
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

	    @Override
	    public void onPageSelected(int position) {
	    	// The TabWidget's children were added in ENABLED_PAGES order, so the pager position is
	    	// also the tab index.
	    	mTabWidget.setCurrentTab(position);
	    	setTabState(position);
	    	// Null until an entry for that container class exists in mFragmentMap.
	    	mCurrentFragment = mFragmentMap.get(PARENT_FRAGMENTS[ENABLED_PAGES[position]].getName());
	    }
	
	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
	    }
	
	    @Override
	    public void onPageScrollStateChanged(int state) {
	
	    }
    };
    
    /**
     * Must run with the previous position still in mOldPosition; it is updated last.
     */
    private void setTabState(int position) {
    	mBtnTabs[ENABLED_PAGES[mOldPosition]].disable();
    	mBtnTabs[ENABLED_PAGES[position]].enable();
    	mOldPosition = position;
    }
    
    private class MyPagerAdapter extends FragmentPagerAdapter {
        
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) { 
        	Fragment f = null; 
    		try {
    			// Reuses the mapped container if one exists; otherwise it creates one by
    			// reflection, which needs a public no-argument constructor. If either reflection
    			// exception occurs, null is returned.
    			f = mFragmentMap.get(PARENT_FRAGMENTS[ENABLED_PAGES[position]].getName());
    			if (f == null)
    				f = (Med2BaseFragment)PARENT_FRAGMENTS[ENABLED_PAGES[position]].newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    		return f;
        }	
        
        @Override
        public int getCount() {
            return ENABLED_PAGES.length;
        }

    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event){    
	    if(keyCode==KeyEvent.KEYCODE_BACK){
	    	xUtil.log(TAG, "backkey pressed!");
	    	// Back is offered to the current container first. Otherwise it moves one tab to the
	    	// left, and on the first tab it sends the task to the background instead of finishing.
	    	if (mCurrentFragment != null && mCurrentFragment.onBackKeyDown())
	    		return true;
				    		
	    	if (mOldPosition > 0)
	    		mBtnTabs[ENABLED_PAGES[mOldPosition - 1]].performClick();
	    	else
	    		moveTaskToBack(true);    		
	    }
    return false;
    }
    
    protected Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			xUtil.log(TAG,  "handleMessage" + msg.what);
			try {
				// loadDoctors sees every message first; when it returns true, a doctor picture
				// fetch is started.
				if (medController.loadDoctors(msg))
					startService(new Intent(Med2MainActivity.this, MedService.class).setAction(MedService.ACTION_GET_DOCPIC));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			synchronized (this) {				
				Collection <Med2BaseFragment> c = mFragmentMap.values();
				Iterator<Med2BaseFragment> i = c.iterator();
				// Offers the message to one container at a time and stops at the first that
				// returns true. HashMap order is unspecified, so which container gets first claim
				// is not fixed.
				while (i.hasNext() && !i.next().handleMsg(msg))
					;
			}
		}
	};   
	
	public Handler getUiHandler() {
		return mUiHandler;
	}
	
    protected void setCurrentFragment(Med2BaseFragment fragment) {
    	mCurrentFragment = fragment;
    }
    
    protected void addToFragmentMap(String name, Med2BaseFragment fragment) {
    	synchronized (this) {    	
    		mFragmentMap.put(name, fragment);
    	}
    }

    protected void removeFromFragmentMap(String name) {
    	synchronized (this) {    	    	
    		mFragmentMap.remove(name);
    	}
    }   
    
    protected int getPatId() {
    	// Read fresh on each call, so it follows changes made by login or guest login.
    	return UserInfoManager.getInstance(this).getPatientID();
    }    
    
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		synchronized (this) {			
			Collection <Med2BaseFragment> c = mFragmentMap.values();
			Iterator<Med2BaseFragment> i = c.iterator();
			// Activity results use the same first-claim dispatch before super is called.
			while (i.hasNext() && !i.next().onActivityResultFragment(requestCode, resultCode, data))
				;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    	
}
