/*
 * Inflates the static about-us layout and sets its title through the base fragment's setTitleText.
 * It keeps no state and takes no arguments, so create only returns a new instance.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The about-us page of the settings tab.
 */
public class Med2AboutUsFragment extends Med2BaseFragment {

	public static Med2AboutUsFragment create() {
		return new Med2AboutUsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.med_aboutus, null);
		setTitleText(v, R.string.about_us);
		return v;
	}
}
