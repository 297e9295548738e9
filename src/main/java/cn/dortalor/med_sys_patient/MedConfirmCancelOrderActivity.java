/*
 * Confirms cancelling one existing order. onCreate uses the two extras to find a PatientOrder and
 * fills the confirmation text with its doctor, date and half-day. Submit sends cancelOrder with
 * the list flag and the order id, then shows a progress dialog. CANCEL_ORDER replies arrive in
 * handleMsg, which on success closes the screen and removes the local entry at the same position.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.xUtil;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Confirms cancelling an order. "index" is the order's position in the typed list, and "confirmed"
 * selects that list (CONFIRMED when true, PENDING when false).
 */
public class MedConfirmCancelOrderActivity extends MedBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MedConfirmDeleteOrder";
	private static final boolean DEBUG = false;

	private TextView tvButtonSubmit;
	private TextView tvButtonCancel;

	/**
	 * Replaced by the order's id in onCreate; the -1 default is never sent when a valid index is
	 * given.
	 */
	private int mOrderId = -1;
	private boolean mConfirmed = false;
	/**
	 * Must be a valid position in the selected list. The default of -1 makes pl.get throw
	 * IndexOutOfBoundsException.
	 */
	private int mIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_confirm_delete_order);
		((TextView) findViewById(R.id.navigation_title))
				.setText(R.string.confirm_delete_order_title);

		tvButtonSubmit = (TextView) findViewById(R.id.button_submit);
		tvButtonSubmit.setOnClickListener(this);
		tvButtonSubmit.setClickable(true);
		tvButtonCancel = (TextView) findViewById(R.id.button_cancel);
		tvButtonCancel.setOnClickListener(this);
		tvButtonCancel.setClickable(true);

		TextView tvConfirmContent = (TextView) findViewById(R.id.confirm_delete_order_content);

		Intent i = getIntent();
		mIndex = i.getIntExtra("index", -1);
		mConfirmed = i.getBooleanExtra("confirmed", false);
		List<PatientOrder> pl = PatientOrderList.getTypedListInstantce(mConfirmed ? PatientOrder.CONFIRMED : PatientOrder.PENDING);
		// The same index is reused in handleMsg for removal, so it ties this screen to the list's
		// order as it stood at creation.
		PatientOrder po = pl.get(mIndex);
		mOrderId = po.getOrderId();
		Date date = po.getDate();
		boolean isAM = po.isAM();
		int docId = po.getDocId();
		Log.d(TAG, "" + date + " \\ " + isAM + " \\ " + docId);

		// DocList must hold the order's doctor; a null result throws on getName.
		String doctorName = DocList.getItem(docId).getName();
		int i_am_pm = isAM ? R.string.am : R.string.pm;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Resources res = getResources();

		StringBuffer buffer = new StringBuffer("");
		DateFormat df = DateFormat.getDateInstance();
		df.format(date, buffer, new FieldPosition(DateFormat.DAY_OF_YEAR_FIELD));

		// Same weekday arithmetic as in booking: DAY_OF_WEEK minus 1 gives an index from 0 to 6,
		// so Sunday maps to 0.
		String strDate = buffer.toString()
				+ ","
				+ res.getString(MedConst.WeekDayArray[cal
						.get(Calendar.DAY_OF_WEEK) - 1]) + ",";
		if (doctorName != null) {
			String am = res.getString(i_am_pm);
			// The format arguments are, in order, the doctor name, the date with its weekday, and
			// the half-day.
			String content = String.format(
					res.getString(R.string.confirm_delete_order_content),
					doctorName, strDate, am);
			tvConfirmContent.setText(content);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_submit:
			UserInfoManager.getInstance(this).getPatientID();
			// The flag tells the controller which kind of order is being cancelled, together with
			// the id taken from the list.
			medController.cancelOrder(mConfirmed, mOrderId);
			showProcessingDialog();
			break;
		case R.id.button_cancel:
			finish();
			break;
		}
	}

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
		// finish() only schedules closing, so the rest of this block still runs after it. Once the
		// server has cancelled it, the local order is removed by position, so the list must not
		// have changed since onCreate, or a different entry is removed.
		case MedController.CANCEL_ORDER:
			Log.d(TAG, "msg.arg1 = " + msg.arg1);
			// A non-zero arg1 shows find_doc_list_failed, and "success" false shows
			// process_failed. A null obj, or an exception such as a missing key, shows nothing. In
			// every case the dialog is dismissed.
			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						xUtil.log(jso.toString());
						if (jso.getBoolean("success")) {
							finish();
							List<PatientOrder> pl = PatientOrderList.getTypedListInstantce(mConfirmed ? PatientOrder.CONFIRMED : PatientOrder.PENDING);
							pl.remove(mIndex);
						} else {
							toast(R.string.process_failed);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(this, R.string.find_doc_list_failed,
						Toast.LENGTH_LONG).show();
			}
			// Runs after finish() as well, because finish() does not stop this method.
			dismissProcessingDialog();
			break;
		}
	}
}
