package cn.dortalor.med_sys_patient;

import android.os.Bundle;

public class Med2FragmentFactory {
	private static final String TAG = "Med2FragmentFactory";
	final static boolean DEBUG = false;

	protected static final int LAB_REPORT_FRAGMENT  = 300;
	protected static final int LAB_REPORT_CONTENT 	= 301;
	protected static final int SETTING_FRAGMENT = 400;
	protected static final int HEALTH_TIP = 401;
	protected static final int ABOUT_US = 402;
	protected static final int SHARE = 403;
	protected static final int HEALTH_TIP_CONTENT = 404;
	protected static final int UPDATE_PASSWORD = 405;
	protected static final int USER_ADVICE = 406;
	/**
	 * PERSONAL_INFO shares 400 with SETTING_FRAGMENT, and LAB_REPORT_LIST shares 300 with
	 * LAB_REPORT_FRAGMENT. A switch can hold only one label per value, so each pair reaches the
	 * same case.
	 */
	protected static final int PERSONAL_INFO = 400;
	protected static final int LAB_REPORT_LIST = 300;
	
	/**
	 * Returns null for any index without a case, such as 301 or 403. b is read only for
	 * LAB_REPORT_LIST and HEALTH_TIP_CONTENT and must be non-null for those.
	 */
	public static Med2BaseFragment createFragment(int fragmentIndex, Bundle b) {
		String url;
		Med2BaseFragment f = null;
		switch(fragmentIndex) {
		case PERSONAL_INFO: 
			f = Med2PersonalInfoFragment.create();
			break;
		case LAB_REPORT_LIST:
			url = b.getString("url");
			f = Med2LabReportFragment.create(-1);
			break;
		case ABOUT_US:
			f = Med2AboutUsFragment.create();
			break;
		case HEALTH_TIP:
			f = Med2HealthTipFragment.create();
			break;
		case HEALTH_TIP_CONTENT:
			url = b.getString("url");
			f = Med2HealthTipContentFragment.create(url);
			break;
		case UPDATE_PASSWORD:
			f = Med2UpdatePasswordFragment.create();
			break;
		case USER_ADVICE:
			f = Med2UserAdviceFragment.create();
			break;
		default: 
			break;
		}
		return f;
	}
}
