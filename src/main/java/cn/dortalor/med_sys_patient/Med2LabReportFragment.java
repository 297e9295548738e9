/*
 * Shows a non-guest user's lab reports in a pull-to-refresh list, with each row rendering one
 * report page in a WebView, and leads the user through supplying a barcode when none is stored.
 * Requests go out through medController, and their replies come back as messages to handleMsg. A
 * GET_LABREPORT reply fills LabReportManager, switches the empty-state views, asks for unread
 * reports to be marked read and binds a new adapter. An accepted barcode (UPDATE_BARCODE) starts a
 * fresh report fetch, and scanner results arrive through onActivityResultFragment. All dialogs
 * share the one popupDialog field, so each newly shown dialog replaces the one its buttons cancel.
 */
package cn.dortalor.med_sys_patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dortalor.util.CustomDialog;
import cn.dortalor.util.xUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Med2LabReportFragment extends Med2BaseFragment {
    static final boolean DEBUG = false;
    private static final String TAG = "Med2LabReportFragment";

    private TextView mNoReportView;

    private LinearLayout mBottomBar;

    private PullToRefreshListView mPullRefreshListView;
    private ListView mReportListView;

    /**
     * Static, so one value is shared by every instance and outlives this one. A pull sets it, and
     * only showNoNewReportDialog clears it, when it shows its dialog. A pull whose reply brings
     * new records therefore leaves it set for the next reply.
     */
    private static boolean forceRefresh = false;

    /**
     * Sent as the requester extra to the scan activity; onActivityResultFragment handles only
     * results that carry this same value back.
     */
    private final String SCAN_REQUESTER_NAME = "labReport";

    private LabReportListAdapter mAdapter;

    /**
     * Set by showManualInputDialog and read by that dialog's OK button.
     */
    private EditText etBarcode;
    /**
     * Holds the most recent dialog: every show method overwrites it, and the click listeners
     * cancel whichever dialog it holds at that moment.
     */
    private CustomDialog popupDialog;

    private int mUpdateId;

    /**
     * One flag for all rows: getView resets it after each loadUrl, and a row's WebViewClient sets
     * it on a load error, so an error in any row sets it for all.
     */
    private boolean mLoadUrlFailed = false;

    /**
     * Stores status in the arguments; onCreateView reads it back (default -1) for the first report
     * request only, while later pulls always ask with -1.
     */
    public static Med2LabReportFragment create(int status) {
        Med2LabReportFragment fragment = new Med2LabReportFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.med_labreport_list_fragment, null);
        setTitleText(rootView, R.string.my_reports);

        mNoReportView = (TextView) rootView.findViewById(R.id.found_no_report);
        mBottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_bar);
        mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        int status;
        // Guests get the guest line and an invisible list that still takes its space. No listeners
        // are set and no request is sent, so mReportListView stays unset.
        if (UserInfoManager.getInstance(getActivity()).isGuest()) {
            rootView.findViewById(R.id.guest_line).setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.INVISIBLE);

        } else {
            mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Stamps the pull header with the current date and time in abbreviated form
                    // before the request starts.
                    String label = DateUtils.formatDateTime(mContext.getApplicationContext(),
                            System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Marks the load as pulled by the user, so a reply with no new records shows
                    // the no-new-report dialog.
                    forceRefresh = true;
                    getLabReports();

                }
            });

            mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                }
            });

            mReportListView = mPullRefreshListView.getRefreshableView();
            // The manager reads the stored reports now, before the replies add to its list; made
            // later (first by the UPDATE_LABREPORT reply), it would clear the reports already
            // listed.
            LabReportManager.getInstance(mContext);
            status = getArguments().getInt("status", -1);
            int patId = UserInfoManager.getInstance(mContext).getPatientID();

            String barCode = UserInfoManager.getInstance(mContext).getBarCode();

            // A stored barcode shorter than two characters after trimming counts as missing: "" or
            // " 7 " opens the dialog that offers a scan, while "AB" sends the request.
            if (barCode.trim().length() < 2) {
                showNoBarcodeDialog();
            } else {
                medController.getLabReport(patId, status);
            }
        }
        return rootView;
    }

    /**
     * Pull path: the same barcode check as onCreateView, but it always requests with status -1.
     * The pull header keeps spinning until the GET_LABREPORT reply calls onRefreshComplete.
     */
    private void getLabReports() {
        int patId = UserInfoManager.getInstance(mContext).getPatientID();

        String barCode = UserInfoManager.getInstance(mContext).getBarCode();

        if (barCode.trim().length() < 2) {
            showNoBarcodeDialog();
            // No request is made, so the pull ends here.
            mPullRefreshListView.onRefreshComplete();
        } else {
            medController.getLabReport(patId, -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ---------------- Scan ----------------

    private OnClickListener mNoBarcodeOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel just closes the dialog; OK opens the scanner, which also closes it.
            switch (view.getId()) {
                case R.id.button_cancel:
                    popupDialog.cancel();
                    break;
                case R.id.button_ok:
                    startScanCode();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts the scanner through the host activity so the result comes back to
     * onActivityResultFragment, then closes any open dialog.
     */
    private void startScanCode() {
        Intent intent = new Intent(mContext, Med2ScanCodeActivity.class);
        intent.putExtra("requester", SCAN_REQUESTER_NAME);
        // SCAN_CODE is the request code onActivityResultFragment checks for.
        getActivity().startActivityForResult(intent, Med2ScanCodeActivity.SCAN_CODE);
        // popupDialog is still null if no dialog has been shown yet.
        if (popupDialog != null)
            popupDialog.cancel();
    }

    private void showNoBarcodeDialog() {
        View dialogView = View.inflate(mContext, R.layout.med_no_barcode_dialog, null);
        popupDialog = new CustomDialog(mContext, dialogView, R.style.Med_dialog);
        TextView dialogButtonOk = (TextView) dialogView.findViewById(R.id.button_ok);
        TextView dialogButtonCancel = (TextView) dialogView.findViewById(R.id.button_cancel);
        dialogButtonOk.setClickable(true);
        dialogButtonOk.setOnClickListener(mNoBarcodeOnClickListener);
        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setOnClickListener(mNoBarcodeOnClickListener);
        popupDialog.show();
    }

    /**
     * Same pattern for the no-new-report dialog, whose second button is button_change and leads to
     * a new scan.
     */
    private OnClickListener mNoReportOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_cancel:
                    popupDialog.cancel();
                    break;
                case R.id.button_change:
                    startScanCode();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The dialog appears only while forceRefresh is set, and showing it clears the flag. Replies
     * to the first load or to a barcode update show nothing unless an earlier pull left the flag
     * set.
     */
    private void showNoNewReportDialog() {
        if (forceRefresh) {
            forceRefresh = false;
            View dialogView = View.inflate(mContext, R.layout.med_no_report_dialog, null);
            popupDialog = new CustomDialog(mContext, dialogView, R.style.Med_dialog);
            TextView tvContent = (TextView) dialogView.findViewById(R.id.content);
            // Passes the stored barcode and then the user's name as the format arguments of the
            // hint string.
            String content = String.format(mContext.getResources().getString(R.string.no_report_hint_content), UserInfoManager
                    .getInstance(mContext).getBarCode(), UserInfoManager.getInstance(mContext).getName());
            tvContent.setText(content);
            TextView dialogButtonCancel = (TextView) dialogView.findViewById(R.id.button_cancel);
            TextView dialogButtonChange = (TextView) dialogView.findViewById(R.id.button_change);
            dialogButtonCancel.setClickable(true);
            dialogButtonCancel.setOnClickListener(mNoReportOnClickListener);
            dialogButtonChange.setClickable(true);
            dialogButtonChange.setOnClickListener(mNoReportOnClickListener);
            popupDialog.show();
        }
    }

    /**
     * Sends one status-update request for each report still marked unread in the manager's list;
     * for example, three unread reports out of five mean three requests. The local status is not
     * changed here.
     */
    private void updateReportStatus() {
        ArrayList<LabReport> labReports = LabReportManager.getInstance();
        for (LabReport labReport : labReports) {
            if (labReport.getStatus() == MedConst.REPORT_UNREAD) {
                medController.updateReportStatus(labReport.getId(), MedConst.REPORT_READ);
            }
        }
    }

    private OnClickListener mManualInputOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // OK reads the trimmed text before closing the dialog, then stores and sends it; an
            // empty field is passed on as "".
            switch (view.getId()) {
                case R.id.button_cancel:
                    popupDialog.cancel();
                    break;
                case R.id.button_ok:
                    String barCode = etBarcode.getText().toString().trim();
                    popupDialog.cancel();
                    checkAndStoreBarcode(barCode);
                    break;
                default:
                    break;
            }
        }
    };

    private void showManualInputDialog() {
        View dialogView = View.inflate(mContext, R.layout.med_manual_input_barcode_dialog, null);
        popupDialog = new CustomDialog(mContext, dialogView, R.style.Med_dialog);
        etBarcode = (EditText) dialogView.findViewById(R.id.input_barcode);
        // Puts the cursor in the barcode field as the dialog opens.
        etBarcode.requestFocus();
        TextView dialogButtonCancel = (TextView) dialogView.findViewById(R.id.button_cancel);
        TextView dialogButtonOk = (TextView) dialogView.findViewById(R.id.button_ok);
        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setOnClickListener(mManualInputOnClickListener);
        dialogButtonOk.setClickable(true);
        dialogButtonOk.setOnClickListener(mManualInputOnClickListener);
        popupDialog.show();
    }

    private OnClickListener mScanErrortOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every button, cancel included, closes the dialog first; scan or manual then opens
            // the next step.
            popupDialog.cancel();
            switch (view.getId()) {
                case R.id.button_scan:
                    startScanCode();
                    break;
                case R.id.button_manual:
                    showManualInputDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Offered when storing a barcode throws NumberFormatException; its buttons lead to the scanner
     * or to manual entry.
     */
    private void showBarcodeErrorDialog() {
        View dialogView = View.inflate(mContext, R.layout.med_scan_error_dialog, null);
        popupDialog = new CustomDialog(mContext, dialogView, R.style.Med_dialog);
        TextView dialogButtonCancel = (TextView) dialogView.findViewById(R.id.button_cancel);
        TextView dialogButtonScan = (TextView) dialogView.findViewById(R.id.button_scan);
        TextView dialogButtonManual = (TextView) dialogView.findViewById(R.id.button_manual);
        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setOnClickListener(mScanErrortOnClickListener);
        dialogButtonScan.setClickable(true);
        dialogButtonScan.setOnClickListener(mScanErrortOnClickListener);
        dialogButtonManual.setClickable(true);
        dialogButtonManual.setOnClickListener(mScanErrortOnClickListener);
        popupDialog.show();
    }

    /**
     * Stores the barcode locally first, then sends it through medController for this patient; the
     * UPDATE_BARCODE reply starts the report fetch. A NumberFormatException from either step opens
     * the scan-error dialog instead.
     */
    private void checkAndStoreBarcode(String barcode) {
        try {
            UserInfoManager.getInstance(mContext).setBarCode(barcode);
            medController.updateBarcode(UserInfoManager.getInstance(mContext).getPatientID(), barcode);
        } catch (NumberFormatException e) {
            showBarcodeErrorDialog();
        }
    }

    @Override
    public boolean onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Consumes only scan results tagged with this fragment's requester value, returning true
        // whatever the result code. Anything else returns false, so another handler can take it.
        if (Med2ScanCodeActivity.SCAN_CODE == requestCode) {
            String whichActivity = data == null ? null : data.getStringExtra("requester");
            if (whichActivity != null && whichActivity.equals(SCAN_REQUESTER_NAME)) {
                switch (resultCode) {
                    // A scanned barcode is trimmed and goes through the same store-and-send path
                    // as a typed one.
                    case Activity.RESULT_OK:
                        String barcode = data.getStringExtra("barcode").trim();
                        checkAndStoreBarcode(barcode);
                        return true;
                    case Med2ScanCodeActivity.RESULT_MANUAL_INPUT:
                        // barcode is to be typed in by hand
                        showManualInputDialog();
                        return true;
                    // Any other result code is consumed with no action.
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleMsg(Message msg) {
        // Returns true for the three reply types handled here and false for any other message.
        boolean handled = false;
        switch (msg.what) {
        case MedController.GET_LABREPORT:
	        handled = true;
	        int newRecord = 0;
	        // The reply is read only when arg1 is 0 and obj is set. Otherwise, or if success is
	        // false or parsing throws, newRecord stays 0.
	        if (msg.arg1 == 0 && msg.obj != null) {
	            try {
	                JSONObject jso = (JSONObject) msg.obj;
	                if (jso.getBoolean("success")) {
	                    JSONArray result = jso.optJSONArray("result");
	
	                    // newRecord takes whatever setLabReports returns for the parsed array.
	                    if (result != null)
	                        newRecord = LabReportManager.setLabReports(result);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        
	        // Zero or less, which includes every failed reply, leads to the dialog, and that
	        // dialog still appears only after a pull.
	        if (newRecord <= 0) {
	            showNoNewReportDialog();
	        }
	
	        // The empty-state text and the bottom bar are shown together only when the manager's
	        // list is empty, and are hidden together otherwise.
	        if (LabReportManager.getInstance().size() > 0) {
	        	mBottomBar.setVisibility(View.GONE);
	        	mNoReportView.setVisibility(View.GONE);
	        } else {
	            mNoReportView.setVisibility(View.VISIBLE);
	        	mBottomBar.setVisibility(View.VISIBLE);
	        }
	
	        // Runs on every reply, even a failed one, against whatever reports the manager holds
	        // at that point.
	        updateReportStatus();
	
	        // A new adapter is made for each reply; it reads the manager's list itself, so no data
	        // is handed to it.
	        mAdapter = new LabReportListAdapter(mContext);
	        mReportListView.setAdapter(mAdapter);
	        mAdapter.notifyDataSetChanged();
	
	        // Ends the pull spinner whether or not the request came from a pull.
	        mPullRefreshListView.onRefreshComplete();
	        break;

		case MedController.UPDATE_LABREPORT:
	        handled = true;
	        if (msg.arg1 == 0 && msg.obj != null) {
	            try {
	                JSONObject jso = (JSONObject) msg.obj;
	                if (jso.getBoolean("success")) {
	                    // The list is redrawn only when updateStatus returns true and a
	                    // GET_LABREPORT reply has already created an adapter.
	                    if (LabReportManager.getInstance(mContext).updateStatus(mUpdateId, MedConst.REPORT_READ)) {
	                        if (mAdapter != null) {
	                            mAdapter.notifyDataSetChanged();
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        // The processing dialog is dismissed whatever the outcome; the UPDATE_BARCODE case
	        // below does the same.
	        dismissProcessingDialog();
	        break;
		case MedController.UPDATE_BARCODE:
			handled = true;
	    	if (msg.arg1 == 0 && msg.obj != null) {
	            try {
	                JSONObject jso = (JSONObject) msg.obj;
	                if (jso.getBoolean("success")) {
	                    // After the barcode is accepted, the reports are fetched again with status
	                    // -1, and the reply is handled by case GET_LABREPORT.
	                    medController.getLabReport(UserInfoManager.getInstance(mContext).getPatientID(), -1);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        dismissProcessingDialog();

			break;
		}
       
        return handled;
    }

    /**
     * Binds the manager's reports to rows. getView reads the list captured when the adapter is
     * built, while getCount asks the manager again on each call.
     */
    class LabReportListAdapter extends BaseAdapter {
        ArrayList<LabReport> labReportList = LabReportManager.getInstance();
        Context context;

        public LabReportListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return LabReportManager.getInstance().size();
        }

        @Override
        public long getItemId(int position) {
            // Row id equals position; for example, the third row has id 2.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is inflated only when no recycled view is given; a recycled row's WebView is
            // reloaded with the new report's URL.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.med_labreport_content_fragment, null);

            if (convertView != null) {
                WebView wv = (WebView) convertView.findViewById(R.id.report_content);
                wv.getSettings().setDefaultFontSize(10);
                LabReport labReport = labReportList.get(position);
                // LOAD_CACHE_ELSE_NETWORK uses a cached copy of the page whenever one exists, even
                // a stale one, and goes to the network only when there is none.
                wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                wv.setVisibility(View.VISIBLE);
                wv.loadUrl(labReport.getUrl());
                mLoadUrlFailed = false;
                // A new client is attached on every bind, replacing the one a recycled row
                // carried.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                            String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        mLoadUrlFailed = true;
                        // The error arrives after getView has returned, so the page is hidden here.
                        view.setVisibility(View.INVISIBLE);
                    }
                });
                if (mLoadUrlFailed) {
                    wv.setVisibility(View.INVISIBLE);
                }

            }
            return convertView;
        }

        @Override
        public LabReport getItem(int position) {
            // Logs the report text on every lookup before returning it.
            xUtil.log("get " + position + " : " + labReportList.get(position).toString());
            return labReportList.get(position);
        }
    }
}
