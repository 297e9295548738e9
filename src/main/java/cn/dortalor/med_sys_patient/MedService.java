/*
 * Runs as a started, unbound service that requests lab reports, health tips, doctor pictures and
 * updated orders and turns new items into local storage and status-bar notifications.
 * onStartCommand picks the request from the intent action, preparing the matching table first, and
 * sends it through a MedController whose replies return on mUiHandler into handleMsg. handleMsg
 * parses each reply, stores what is new and calls showNotification, which posts under one id per
 * type so a later notification of a type replaces the earlier one.
 */
package cn.dortalor.med_sys_patient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedService extends Service {
	private static final String TAG = "MedService";
	private static final boolean DEBUG = false;

	public static final String ACTION_GET_REPORT = "com.sixplus.med_sys_patient.ACTION_GET_REPORT";
	public static final String ACTION_GET_HEALTH_TIP = "com.sixplus.med_sys_patient.ACTION_GET_HEALTH_TIP";
	public static final String ACTION_GET_DOCPIC = "com.sixplus.med_sys_patient.ACTION_GET_DOCPIC";
	public static final String ACTION_GET_UPDATED_ORDER = "com.sixplus.med_sys_patient.ACTION_GET_UPDATED_ORDER";
	
	public static final int NOTIFICATION_TYPE_REPORT = 0;
	public static final int NOTIFICATION_TYPE_APPROVED_ORDER = 1;
	public static final int NOTIFICATION_TYPE_REJECTED_ORDER = 2;
	public static final int NOTIFICATION_TYPE_NEW_HEALTH_TIP = 3;

	/**
	 * Created in onCreate with the application context; every request made through it reports back
	 * on mUiHandler.
	 */
	protected MedController medController;
	private Context mContext;

	/**
	 * mUiHandler is set by a field initializer, so it already exists when onCreate hands it to the
	 * controller.
	 */
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();
		medController = new MedController(mContext);
		medController.setUIHandler(mUiHandler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnValue;
		
		// A null intent, which the system passes when restarting the service after it was killed,
		// starts no request.
		if (intent == null) {
			returnValue = super.onStartCommand(intent, flags, startId);
		} else {
			String action = intent.getAction();
			
			if (ACTION_GET_REPORT.equals(action)) {
				// The table is created before the request so the reply handler can check and
				// insert rows.
				LabReportManager.getInstance(mContext).createTable();
				medController.getLabReport(
						UserInfoManager.getInstance(this).getPatientID(),
						MedConst.REPORT_UNREAD);
			} else if (ACTION_GET_HEALTH_TIP.equals(action)) {
				HealthTipManager.getInstance(mContext).createTable();
				
				// createTable runs first because getLatestDate reads from that table to build the
				// request.
				medController.getHealthTip(HealthTipManager.ALL_ITEMS, HealthTipManager.getInstance(this).getLatestDate());
			} else if (ACTION_GET_DOCPIC.equals(action)) {
				for (DoctorInfo item : DocList.getInstance()) {
					String url = item.getPictureUrl();
					// URLs of length 4 or less, including empty ones, are not downloaded; each
					// remaining doctor gets its own download tagged with its id.
					if ( (url != null) && (url.length() > 4) ) {
						medController.downloadFile(url, MedConst.DOCPIC_TYPE, item.getDoc_id());					
					}
				}			
			} else if (ACTION_GET_UPDATED_ORDER.equals(action)) {
				// Look-back window in hours, 2 when the extra is missing.
				int hours = intent.getIntExtra("hours", 2);
				PatientOrderList.createTable(getApplicationContext());
				medController.getUpdatedOrders(
						UserInfoManager.getInstance(this).getPatientID(),
						hours);
			}
			
			returnValue = super.onStartCommand(intent, flags, startId);
		}
		
		return returnValue;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void addPatientOrderItem(PatientOrder item) {
		if (item != null) {
			// CONFIRMED and REJECTED raise a notification for every matching order in the reply,
			// before the stored-order check. Other statuses are stored without one.
			switch (item.getmStatus()) {
			case PatientOrder.CONFIRMED: // approved
				showNotification(NOTIFICATION_TYPE_APPROVED_ORDER);
				break;
			case PatientOrder.REJECTED: // rejected
				showNotification(NOTIFICATION_TYPE_REJECTED_ORDER);
				break;
			default:
				break;	        					
			}

			// Orders are stored once per order id, so polls with overlapping windows add no
			// duplicate rows.
			if (!PatientOrderList.isExist(getApplicationContext(), item.getOrderId())) {
				PatientOrderList.addItemToDB(getApplicationContext(), item);
			}
		}
	}
	
	/**
	 * Runs on the thread that owns mUiHandler. arg1 of 0 marks a completed request, and the JSON
	 * "success" flag must also be true before anything is stored; a parse error is printed and the
	 * rest of that reply is dropped.
	 */
	protected void handleMsg(Message msg) {
		Log.d(TAG, "handleMsg msg.what:" + msg.what);
		
		switch (msg.what) {
    		case MedController.GET_LABREPORT:
    			Log.d(TAG, "msg.arg1 = " + msg.arg1);
    			if (msg.arg1 == 0) {
    				if (msg.obj != null) {
    					try {
    						JSONObject jso = (JSONObject)msg.obj;
    						if (jso.getBoolean("success")) {	        					
    							JSONArray result = jso.optJSONArray("result");
    							if (result != null) {
    								int length = result.length();	        
    	    						
    	    						for (int i = 0; i < length; ++i) {
    	    							LabReport item = new LabReport(result.getJSONObject(i));
    	    							// Reports are deduplicated by URL: an unseen URL raises a
    	    							// notification and is then stored. Several new reports in
    	    							// one reply reuse the same notification id, leaving one
    	    							// visible.
    	    							if (!LabReportManager.getInstance(mContext).isExist(getApplicationContext(), item.getUrl())) {
    	    								showNotification(NOTIFICATION_TYPE_REPORT);
    	    								LabReportManager.getInstance(mContext).addItemToDB(item);
    	    							}
    	    						}
    							}
    						}
    					} catch (Exception e) {	
    						e.printStackTrace();
    					}
    				}
        		}
    			break;
            case MedController.GET_ALL_HEALTH_TIP:
                if (msg.arg1 == 0) {
                    if (msg.obj != null) {
                        try {
                            JSONObject jso = (JSONObject) msg.obj;
                            if (jso.getBoolean("success")) {
                                JSONArray result = jso.optJSONArray("result");
                                if (result != null) {
                                	// setHealthTips reports whether any tip was new, so one
                                	// notification covers the whole batch.
                                	boolean hasNewItem = HealthTipManager.getInstance(mContext).setHealthTips(result);
                                	if (hasNewItem) {
                                		showNotification(NOTIFICATION_TYPE_NEW_HEALTH_TIP);
                                	}
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
    		case MedController.GET_UPDATED_ORDERS:
    			Log.d(TAG, "msg.arg1 = " + msg.arg1);
    			if (msg.arg1 == 0) {
    				if (msg.obj != null) {
    					try {
    						JSONObject jso = (JSONObject)msg.obj;
    						if (jso.getBoolean("success")) {	        					
    							// The result may be an array of orders or a single order object;
    							// optJSONArray returns null instead of throwing when it is not an
    							// array, which sends control to the object branch.
    							JSONArray   result = jso.optJSONArray("result");
    							if (result != null) {
    	        					int length = result.length();	        
    	        					
    	    						for (int i = 0; i < length; ++i) {
    	    							PatientOrder item = new PatientOrder(result.getJSONObject(i));
    	    							addPatientOrderItem(item);
    	    						}
    							} else {
    								JSONObject resultObj = jso.optJSONObject("result");
    								if (resultObj != null) {
	    								PatientOrder item = new PatientOrder(resultObj);
	    								addPatientOrderItem(item);
    								}
    							}
    						}
    					} catch (Exception e) {	
    						e.printStackTrace();
    					}
    				}
        		}
    			break;
    			
    		default:
				break;
    	}
	}
	
	/**
	 * Maps the type to its text and target activity, then posts with the app name as title. Report
	 * and health-tip notifications open the main activity at a fragment chosen by extra; order
	 * notifications open the order list.
	 */
	private void showNotification(int type) {
		String notificationText = null;
        Intent notificationIntent = null;

    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	Resources res = getResources();

		switch (type) {
			case NOTIFICATION_TYPE_REPORT:
				notificationText = res.getString(R.string.new_lab_report);
				notificationIntent = new Intent(this, Med2MainActivity.class); 
				notificationIntent.putExtra(MedConst.EXTRA_FRAGMENT_INDEX, Med2FragmentFactory.LAB_REPORT_FRAGMENT);
				break;
			case NOTIFICATION_TYPE_APPROVED_ORDER:
				notificationText = res.getString(R.string.new_approved_order);
				notificationIntent = new Intent(this, MedOrderListActivity.class);
				break;
			case NOTIFICATION_TYPE_REJECTED_ORDER:
				notificationText = res.getString(R.string.cancelled_order);
				notificationIntent = new Intent(this, MedOrderListActivity.class);
				break;
			case NOTIFICATION_TYPE_NEW_HEALTH_TIP:
				notificationText = res.getString(R.string.new_health_tip);
				notificationIntent = new Intent(this, Med2MainActivity.class); 
				notificationIntent.putExtra(MedConst.EXTRA_FRAGMENT_INDEX, Med2FragmentFactory.HEALTH_TIP);
				break;
			default:
				break;
		}
	    
    	Notification notification = new Notification(
    			R.drawable.icon_2,
    			notificationText, 
    			System.currentTimeMillis());

    	// Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default sound,
    	// vibration and lights, with the LED blue and on for 5000 ms.
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	notification.defaults = Notification.DEFAULT_ALL;
    	notification.ledARGB = Color.BLUE;
    	notification.ledOnMS = 5000;

    	CharSequence contentTitle = res.getString(R.string.app_name);
    	// One request code per type: intents differing only in extras would share one PendingIntent.
    	PendingIntent contentItent = PendingIntent.getActivity(this, type, notificationIntent, 0);

    	notification.setLatestEventInfo(this, contentTitle, notificationText, contentItent);

    	// one notification id per notification type
    	notificationManager.notify(R.string.app_name + type, notification);
	}
	
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread creating the service, the main
	 * thread, so every controller reply is handled there one at a time.
	 */
	protected Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MedService.this.handleMsg(msg);
		}
	};
}
