/*
 * Shows one doctor's name, role, address, resume and photo for booking, looked up from DocList by
 * the "doc_id" argument, and handles the controller's SUBMIT_ORDER reply. A successful reply opens
 * MedOrderListActivity with an "update" extra and sends ACTION_ADD_ORDER_DONE as a local
 * broadcast, the action Med2ScheduleFragment registers for.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.util.Date;

import org.json.JSONObject;

public class Med2ScheduleDocFragment extends Med2BaseFragment implements View.OnClickListener {
	private static final String TAG = "MedConfirmBookingFragment";
	private static final boolean DEBUG = false;

	private TextView tvButtonSubmit, tvButtonCancel;

	private Date mDate = null;
	private boolean mIsAM = true;
	private int mDocId = 0;

	/**
	 * Stores docId under "doc_id" in the arguments; onCreateView reads it back, so an instance
	 * built any other way uses id 0.
	 */
	public static Med2ScheduleDocFragment create(int docId) {
		Med2ScheduleDocFragment f = new Med2ScheduleDocFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("doc_id", docId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.med_schedule_doc_fragment, null);
		setTitleText(view, R.string.reserve);
		Bundle b = getArguments();
		if (b != null) {
			// A missing key also gives 0.
			mDocId = b.getInt("doc_id", 0);
		}
		// item is used without a null check, so DocList.getItem must return a doctor for mDocId
		// before the view is built.
		DoctorInfo item = DocList.getItem(mDocId);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView role = (TextView) view.findViewById(R.id.role);
		TextView address = (TextView) view.findViewById(R.id.address);
		name.setText(item.getName());
		role.setText(item.getRole());
		TextView resume = (TextView) view.findViewById(R.id.resume);
		address.setText(item.getAddress());
		resume.setText(item.getResume());
		ImageView iv = (ImageView) view.findViewById(R.id.image);
		MedUtil.setDoctorImageFromFile(iv, item.getPictureUrl());
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Only message SUBMIT_ORDER is consumed. An arg1 of 0 means a reply arrived. Any other arg1
	 * shows the failure toast instead.
	 */
	@Override
	public boolean handleMsg(Message msg) {
		boolean ret = false;
		switch (msg.what) {
		case MedController.SUBMIT_ORDER:
			ret = true;
			Log.d(TAG, "msg.arg1 = " + msg.arg1);

			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						// getBoolean throws when "success" is missing or not a boolean; the catch
						// below absorbs it, so no activity starts and no broadcast is sent.
						boolean flag = jso.getBoolean("success");
						if (flag) {
							Intent intent = new Intent();
							intent.putExtra("update", true);
							intent.setClass(mContext,
									MedOrderListActivity.class);
							startActivity(intent);
							// The broadcast is sent only after the order list activity is started,
							// and only when success is true.
							LocalBroadcastManager.getInstance(mContext)
									.sendBroadcast(
											new Intent(
													MedConst.ACTION_ADD_ORDER_DONE));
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
			// Runs on every SUBMIT_ORDER path, including a null obj or a JSON error, so the
			// processing dialog is always closed once the reply arrives.
			dismissProcessingDialog();
			break;
		}

		return ret;
	}

}
