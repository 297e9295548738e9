/*
 * Lists health tips from HealthTipManager's cache and asks the controller for newer ones. When
 * GET_ALL_HEALTH_TIP returns, the cache is refreshed and the list is redrawn. Search text replaces
 * the adapter's list with the manager's query result. Clearing the text restores the full list.
 * Tapping a row marks that tip read and sends its url to the parent container, which shows the
 * content. Rows whose picture file is missing request a download, and a DOWNLOAD_HEALTIP_PIC reply
 * redraws the list. Guests get a placeholder layout, and no adapter is built.
 */
package cn.dortalor.med_sys_patient;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cn.dortalor.util.xUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Med2HealthTipFragment extends Med2BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private final static String TAG = "Med2HealthTipFragment";
	final static boolean DEBUG = false;
	private ListView mHealthTipListView = null;
	private int mUpdateId;
	private HealthTipManager mHealthTipManager;
	private HealthTipListAdapter mAdapter;

	public static Med2HealthTipFragment create() {
		return new Med2HealthTipFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.med_health_tip_list_fragment, null);
		setTitleText(v, R.string.health_tip);
		SearchView searchView = (SearchView) v.findViewById(R.id.search_healthtip);
		// The query listener is attached only above ECLAIR. On older versions the search box is
		// hidden.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
			searchView.setOnQueryTextListener(mOnQueryTextListener);
		} else {
			searchView.setVisibility(View.GONE);
		}
		mHealthTipListView = (ListView) v.findViewById(R.id.health_tip_list_view);
		// In the guest branch, mAdapter and mHealthTipManager are never set and no fetch is
		// started.
		if (UserInfoManager.getInstance(getActivity()).isGuest()) {
			mHealthTipListView.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);
			LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.guest_health_tip);
			linearLayout.setVisibility(View.VISIBLE);
		} else {
			mHealthTipListView.setOnItemClickListener(this);
			mHealthTipListView.setTextFilterEnabled(true);
			mHealthTipManager = HealthTipManager.getInstance(mContext);
			mAdapter = new HealthTipListAdapter(mContext);
			// The adapter is filled from the cached list before getHealthTips asks the server, so
			// stored tips show at once.
			mAdapter.setList(mHealthTipManager.getList());
			mHealthTipListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			getHealthTips();
		}

		return v;
	}

	private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			boolean ret = false;
			// A query of only spaces counts as empty. It clears the filter and restores the full
			// list, returning false. Any other text applies queryList and returns true.
			if (newText.trim().length() != 0) {
				showResults(newText);
				ret = true;
			} else {
				mHealthTipListView.clearTextFilter();
				mAdapter.setList(mHealthTipManager.getList());
			}
			return ret;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submit to SearchView's default handling. A resulting search
			// intent reaches handleSearchIntent.
			return false;
		}

	};

	private void getHealthTips() {
		SharedPreferences sp = mContext.getSharedPreferences(
				MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
		// An empty string means no check date has been stored yet, so this is the first fetch.
		String hdate = sp.getString(MedConst.SHARE_HEALTH_TIP_CHECK_DATE, "");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int aheadDays = 0;
		if (hdate.equals("")) {
			// Today's date is saved at once, so later calls find a stored date.
			hdate = MedUtil.formatDateToString(cal.getTime());
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(MedConst.SHARE_HEALTH_TIP_CHECK_DATE, hdate);
			editor.commit();
			aheadDays = MedConst.HEALTH_TIP_VALID_DAYS;
		}
		cal.add(Calendar.DAY_OF_YEAR, -aheadDays);
		// The request asks for all items newer than the latest date already held by the manager.
		medController.getHealthTip(HealthTipManager.ALL_ITEMS, HealthTipManager.getInstance(
				getActivity()).getLatestDate());
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		xUtil.log(TAG, "position = " + position + " id = " + id);
		// position indexes the adapter's current list, which may be a search result, so the tip
		// matches the row the user saw.
		HealthTip healthTip = mAdapter.getList().get(position);
		// The tip is marked read before leaving, so its title is drawn in normal weight when the
		// list is shown again.
		mHealthTipManager.updateStatus(healthTip.getId(), HealthTip.READ);
		Handler handler = ((Med2HealthTipFragmentContainer) this.getParentFragment()).getHandler();
		Bundle b = new Bundle();
		b.putString("url", healthTip.getUrl());
		Message msg = Message.obtain(handler, Med2HealthTipFragmentContainer.VIEW_HEALTH_TIP_CONTENT, b);
		handler.sendMessage(msg);
	}

	@Override
	public boolean handleMsg(Message msg) {
		boolean handled = false;
		xUtil.log(TAG, "handleMsg " + msg.what);
		switch (msg.what) {
		// For GET_ALL_HEALTH_TIP the dialog is dismissed whatever arg1 is, and the list is
		// refreshed even when "result" is absent.
		case MedController.GET_ALL_HEALTH_TIP:
			handled = true;
			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						if (jso.getBoolean("success")) {
							// optJSONArray returns null when "result" is absent or not an array.
							// The cache is then left as it is.
							JSONArray result = jso.optJSONArray("result");
							if (result != null) {
								HealthTipManager.getInstance(mContext).setHealthTips(result);
							}
							mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			this.dismissProcessingDialog();
			break;
		// DOWNLOAD_HEALTIP_PIC falls into default, which only breaks, so handled stays false for
		// it.
		case MedController.DOWNLOAD_HEALTIP_PIC:
			// Redrawing lets getView find the newly saved picture file and load it.
			if (msg.arg1 == 0) {
				mAdapter.notifyDataSetChanged();
			}
		default:
			break;
		}
		return handled;
	}

	private void showResults(String query) {
		ArrayList<HealthTip> resultList = mHealthTipManager.queryList(query);
		mAdapter.setList(resultList);
	}

	@Override
	protected boolean handleSearchIntent(Intent intent) {
		String query = intent.getStringExtra(SearchManager.QUERY);
		showResults(query);
		return true;
	}

	private void downloadHealthTipPic(String url) {
		// A null url, or one of four characters or fewer, is not requested.
		if (url != null && url.length() > 4) {
			medController.downloadHealthTipPic(url, MedConst.HEALTHPIC_TYPE, 0);
		}
	}

	class HealthTipListAdapter extends BaseAdapter {
		Context context;

		public HealthTipListAdapter(Context c) {
			this.context = c;
		}

		@Override
		public int getCount() {
			// mList must be set through setList before the adapter is attached, or this throws.
			// onCreateView does that first.
			return mList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.med_health_tip_list_item, null);
			}
			ImageView ivPic = (ImageView) convertView
					.findViewById(R.id.health_image);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.list_content);
			HealthTip healthTip = mList.get(position);
			tvTitle.setText(healthTip.getTitle());
			if (healthTip.getStatus() == HealthTip.UNREAD) {
				// Bold is applied on top of the current typeface, so unread tips stand out.
				tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
			} else {
				// Not the row's own typeface: in a recycled row that may be the bold one.
				tvTitle.setTypeface(null, Typeface.NORMAL);
			}
			tvContent.setText(healthTip.getContent());
			// If the picture is already on disk it is loaded now. Otherwise a download is
			// requested, and the row is redrawn when DOWNLOAD_HEALTIP_PIC returns with arg1 0.
			if (MedUtil.isFileExist(
					MedUtil.getFileName(healthTip.getPic_url()),
					MedConst.HEALTHPIC_TYPE)) {
				MedUtil.setImageFromFile(ivPic, healthTip.getPic_url(),
						MedConst.HEALTHPIC_TYPE);
			} else {
				downloadHealthTipPic(healthTip.getPic_url());
			}
			return convertView;
		}

		private ArrayList<HealthTip> mList;

		@Override
		public HealthTip getItem(int position) {
			xUtil.log("get " + position + " : " + mList.get(position).toString());
			return mList.get(position);
		}

		public void setList(ArrayList<HealthTip> list) {
			// The reference is stored as given and the list is redrawn. getList and onItemClick
			// then work on that same list.
			this.mList = list;
			notifyDataSetChanged();
		}

		public ArrayList<HealthTip> getList() {
			return mList;
		}
	}
}
