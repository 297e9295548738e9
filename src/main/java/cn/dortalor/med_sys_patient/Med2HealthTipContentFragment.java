/*
 * Keeps a tip's page address in its arguments bundle, where create puts it, and loads it into the
 * layout's WebView when the view is built. Because the address lives in the arguments, it is still
 * there when the system recreates the fragment.
 */
package cn.dortalor.med_sys_patient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of one health tip, whose address comes in the "url" argument.
 */
public class Med2HealthTipContentFragment extends Med2BaseFragment {

	public static Med2HealthTipContentFragment create(String url) {
		Med2HealthTipContentFragment f = new Med2HealthTipContentFragment();
		Bundle b = new Bundle();
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.med_healthtip_content_fragment, null);
		setTitleText(v, R.string.health_tip);
		WebView wv = (WebView) v.findViewById(R.id.webview);
		// Links open inside the page rather than in a browser.
		wv.setWebViewClient(new WebViewClient());
		// This requires the fragment to have been made by create, since otherwise getArguments
		// returns null.
		wv.loadUrl(getArguments().getString("url"));
		return v;
	}
}
