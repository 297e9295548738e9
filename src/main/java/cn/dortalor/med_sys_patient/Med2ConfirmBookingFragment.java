/*
 * Shows one doctor's name, role, address and picture, looked up by id in DocList, and reacts to
 * the controller's SUBMIT_ORDER reply. create stores the id in the fragment's arguments, and
 * onCreateView reads it back before filling the views. On a reply that reports success, it opens
 * the order list screen with an "update" extra and sends a local ACTION_ADD_ORDER_DONE broadcast.
 * The processing dialog is then dismissed.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.util.Date;

import org.json.JSONObject;

public class Med2ConfirmBookingFragment extends Med2BaseFragment implements View.OnClickListener {
	private final static String TAG = "MedConfirmBookingFragment";
	private final static boolean DEBUG = false;
	private TextView tvButtonSubmit;
	private TextView tvButtonCancel;
	private Date mDate = null;
	private boolean mIsAM = true;
	private int mDocId = 0;

	/**
	 * The id goes into the arguments under "doc_id", the key onCreateView reads, so it is still
	 * there when the fragment is rebuilt from its arguments.
	 */
	public static Med2ConfirmBookingFragment create(int docId) {
		Med2ConfirmBookingFragment f = new Med2ConfirmBookingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("doc_id", docId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.med_confirm_booking_fragment,
				null);
		tvButtonSubmit = (TextView) view.findViewById(R.id.button_submit);
		tvButtonSubmit.setOnClickListener(this);
		tvButtonSubmit.setClickable(true);
		setTitleText(view, R.string.reserve);
		// With no arguments, or no "doc_id" key, mDocId stays 0 and doctor 0 is looked up.
		Bundle b = this.getArguments();
		if (b != null) {
			mDocId = b.getInt("doc_id", 0);
		}
		// item is used below without a null check, so getItem must return a doctor for mDocId.
		DoctorInfo item = DocList.getItem(mDocId);
		TextView nameView = (TextView) view.findViewById(R.id.name);
		TextView roleView = (TextView) view.findViewById(R.id.role);
		TextView addressView = (TextView) view.findViewById(R.id.address);
		nameView.setText(item.getName());
		roleView.setText(item.getRole());
		addressView.setText(item.getAddress());
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		MedUtil.setDoctorImageFromFile(imageView, item.getPictureUrl());
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected boolean handleMsg(Message msg) {
		boolean handled = false;
		switch (msg.what) {
		// Only message SUBMIT_ORDER is consumed here; any other code returns false so the caller
		// can handle it.
		case MedController.SUBMIT_ORDER:
			handled = true;
			xUtil.log(TAG, "msg.arg1 = " + msg.arg1);
			// An arg1 of 0 takes the reply path. Any other value shows the failure toast and skips
			// the JSON.
			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						// getBoolean throws when "success" is missing or not a boolean. The catch
						// below takes that case, so no screen change happens.
						if (jso.getBoolean("success")) {
							Intent intent = new Intent();
							intent.putExtra("update", true);
							intent.setClass(mContext, MedOrderListActivity.class);
							startActivity(intent);
							// The broadcast goes out only on success, after the order list
							// activity has been started.
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(MedConst.ACTION_ADD_ORDER_DONE));
						}
						xUtil.log(jso.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(mContext, R.string.find_doc_list_failed,
						Toast.LENGTH_LONG).show();
			}
			// This sits outside the try, so the dialog is dismissed on every SUBMIT_ORDER outcome,
			// including a parse exception.
			this.dismissProcessingDialog();
			break;
		default:
			break;
		}
		return handled;
	}

}
