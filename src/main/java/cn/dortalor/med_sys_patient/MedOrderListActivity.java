/*
 * Shows the patient's bookings in three lists: confirmed, pending and rejected. A long press on a
 * confirmed or pending row opens MedConfirmCancelOrderActivity to delete that booking. onCreate
 * asks for the current orders, or asks for the doctors first when DocList is empty. Any message
 * other than GET_CURRENT_ORDERS is offered to loadDoctors, and when loadDoctors returns true the
 * orders are requested. refreshList runs on every resume and after each stored order reply. It
 * builds one SimpleAdapter per status from PatientOrderList's typed lists. mConfirmed is set when
 * the context menu is built, and tells the delete screen which list the passed index belongs to.
 */
package cn.dortalor.med_sys_patient;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedOrderListActivity extends MedBaseActivity implements
		View.OnClickListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "MedBookingListActivity";

	private TextView tvButtonCancel;

	private ListView mConfirmdBookingListView = null;
	private ListView mPendingBookingListView = null;
	private ListView mRejectedBookingListView = null;
	
	SimpleAdapter mConirmedAdapter;
	SimpleAdapter mPendingAdapter;
	SimpleAdapter mRejectedAdapter;
	
	/**
	 * True when the open context menu came from the confirmed list and false for the pending list.
	 * It is sent with the index to the delete screen.
	 */
	private boolean mConfirmed = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.med_booking_list);
		
		

		
		
		int nPatientID = UserInfoManager.getInstance(this).getPatientID(); 
		
		// The reply arrives as message GET_CURRENT_ORDERS, which reloads PatientOrderList and
		// rebuilds the lists. The rows name the doctors, so with none loaded (the main screen not
		// run) they are loaded first and the orders asked for once they are in.
		if (DocList.getInstance().isEmpty())
			medController.getDocTitle();
		else
			medController.getCurrentOrders(nPatientID, 48);
		
		mConfirmdBookingListView = (ListView) findViewById(R.id.confirmed_booking_list);
		mPendingBookingListView = (ListView) findViewById(R.id.pending_booking_list);
		mRejectedBookingListView = (ListView) findViewById(R.id.rejected_booking_list);
		
		
		((TextView)findViewById(R.id.navigation_title)).setText(R.string.my_booking);
		
		tvButtonCancel = (TextView) findViewById(R.id.button_cancel);
		tvButtonCancel.setOnClickListener(this);
		tvButtonCancel.setClickable(true);

	}



	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume, so the lists show PatientOrderList as it stands each time the
		// screen comes to the front.
		refreshList();
	}
	
	private void refreshList()
	{
		// Each map holds only "date" and "doctor", so R.id.am gets no value from the data. The
		// half-day is part of the date string instead.
		mConirmedAdapter = new SimpleAdapter(this, getBookingListData(PatientOrder.CONFIRMED),
		            R.layout.med_booking_item,
		            new String[] {"date", "am", "doctor"},
		            new int[] {R.id.date, R.id.am, R.id.doctor});
		mConfirmdBookingListView.setAdapter(mConirmedAdapter);
		mConirmedAdapter.notifyDataSetChanged();
		// Registering gives long press a context menu. The rejected list below is not registered,
		// so its rows offer no delete.
		registerForContextMenu(mConfirmdBookingListView);
		
		mPendingAdapter = new SimpleAdapter(this, getBookingListData(PatientOrder.PENDING),
		            R.layout.med_booking_item,
		            new String[] {"date", "am", "doctor"},
		            new int[] {R.id.date, R.id.am, R.id.doctor});
		mPendingBookingListView.setAdapter(mPendingAdapter);
		mPendingAdapter.notifyDataSetChanged();
		registerForContextMenu(mPendingBookingListView);
		
		mRejectedAdapter = new SimpleAdapter(this, getBookingListData(PatientOrder.REJECTED),
		            R.layout.med_booking_item,
		            new String[] {"date", "am", "doctor"},
		            new int[] {R.id.date, R.id.am, R.id.doctor});
		mRejectedBookingListView.setAdapter(mRejectedAdapter);
		mRejectedAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			finish();
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		String title = null;
		// SimpleAdapter's item id is the row position, so this id indexes the typed list for
		// CONFIRMED.
		if (v.getId() == R.id.confirmed_booking_list)
		{
			int statusType = PatientOrder.CONFIRMED;

			int position = (int)((AdapterView.AdapterContextMenuInfo) menuInfo).id;
			title = getDateString(statusType, position);
			// Remembered for onContextItemSelected, which receives only the row id and not which
			// list it came from.
			mConfirmed = true;
		} 
		else if (v.getId() == R.id.pending_booking_list)
		{
			int statusType = PatientOrder.PENDING;

			int position = (int)((AdapterView.AdapterContextMenuInfo) menuInfo).id;
			title = getDateString(statusType, position);
			mConfirmed = false;
		}
		
		Log.d(TAG, "populate context menu");
		
		menu.setHeaderTitle(title);
		// Menu.FIRST is the item id that onContextItemSelected matches for the delete entry.
		menu.add(
				Menu.NONE, 
				Menu.FIRST, 
				Menu.NONE, 
				R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		
		boolean consume = false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.d(TAG, "context item seleted ID=" + info.id +"/"+ info.targetView.getId());
		Log.d(TAG, R.id.confirmed_booking_list+"/"+R.id.book_schedule_btn);

		switch (item.getItemId())
		{
		case Menu.FIRST:
			
			Intent intent = new Intent();
			intent.setClass(this, MedConfirmCancelOrderActivity.class);
			
			Log.d(TAG, "menuInfo.id = "+info.id);
			// The row position within the typed list that mConfirmed selects.
			intent.putExtra("index", (int)info.id);
			intent.putExtra("confirmed", mConfirmed);
			startActivity(intent);
			consume = true;
			break;

		default:
			consume = super.onContextItemSelected(item);
			break;
		}
		return consume;
	}



	/**
	 * Builds the row title as date, weekday and half-day. Calendar.DAY_OF_WEEK runs from 1 for
	 * Sunday to 7, so subtracting 1 gives a 0-based index into WeekDayArray. For example, a Monday
	 * order (2) reads entry 1, followed by the am or pm string.
	 */
	private String getDateString(int type, int position)
	{
		List<PatientOrder> bookingList = PatientOrderList.getTypedListInstantce(type);

		Resources res = getResources();
		Calendar cal = Calendar.getInstance();
    	DateFormat df = DateFormat.getDateInstance();
    	
		PatientOrder bookingItem = bookingList.get(position);
		cal.setTime(bookingItem.getmDate());

    	StringBuffer sb = new StringBuffer("");
		df.format(bookingItem.getmDate(), sb, new FieldPosition(DateFormat.DAY_OF_YEAR_FIELD));
		int ampmType = bookingItem.isAM() ? R.string.am : R.string.pm;
		String date = sb.toString() +","+ res.getString(MedConst.WeekDayArray[cal.get(Calendar.DAY_OF_WEEK)-1]) + ","+ res.getString(ampmType);    		

		return date; 
	}

	/**
	 * Joins the doctor label with the name that DocList holds for the order's doctor id. It needs
	 * DocList loaded, which is why the orders are requested only after the doctors are in.
	 */
	private String getDoctorString(int type, int position)
	{
		List<PatientOrder> list = PatientOrderList.getTypedListInstantce(type);

		Resources res = getResources();
		
		PatientOrder order = list.get(position); 
		
		String doctor = res.getString(R.string.doctor) + ":" + DocList.getItem(order.getDocId()).getName();
		
		return doctor; 
	}
	
	/**
	 * Builds one map per order, in list order, so each row position equals the index that
	 * getDateString and the delete screen use.
	 */
	private List<Map<String, Object>> getBookingListData(int type)
	{
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		
		List<PatientOrder> list = PatientOrderList.getTypedListInstantce(type);
		int listSize = list.size();
		
		Map<String, Object> listItem;
		for (int position = 0; position < listSize; ++position)
		{
			listItem = new HashMap<String, Object>();
			listItem.put("date", getDateString(type, position));
			listItem.put("doctor", getDoctorString(type, position));
			
			listItems.add(listItem);
		}
		return listItems;
    }
	

	
	

	

	@Override
	protected void handleMsg(Message msg)
	{
		switch (msg.what)
		{
		case MedController.GET_CURRENT_ORDERS:
			if (msg.arg1 == 0 && msg.obj != null)
			{
				try
				{
					JSONObject jso = (JSONObject) msg.obj;
					if (jso.getBoolean("success"))
					{
						// getJSONArray throws when "result" is missing or not an array. The catch
						// then leaves the stored orders and the lists as they were.
						JSONArray orderArray = jso.getJSONArray("result");
						
						PatientOrderList.setOrders(orderArray);
						refreshList();
						
						Toast.makeText(this, R.string.long_press_delete, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;

		default:
			try {
				// loadDoctors is given every other message. When it returns true, the order
				// request follows, completing the sequence begun in onCreate.
				if (medController.loadDoctors(msg))
					medController.getCurrentOrders(UserInfoManager.getInstance(this).getPatientID(), 48);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

}
