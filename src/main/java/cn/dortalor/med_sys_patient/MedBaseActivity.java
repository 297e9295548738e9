/*
 * Base activity that links each screen to the shared MedController and to in-app broadcasts.
 * onCreate points the controller's UI handler at this activity's handler, which passes every reply
 * to handleMsg. It also collects broadcast actions from registerBroadcast and registers a local
 * receiver that forwards matching intents to onReceiveBroadcast. onResume points the handler here
 * again, so controller replies go to the activity most recently created or resumed. Subclasses
 * override the empty hooks and must call setContentView before using the title and left-button
 * helpers.
 */
package cn.dortalor.med_sys_patient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dortalor.util.ExitApplication;
import cn.dortalor.util.xUtil;

public class MedBaseActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "MedBaseActivity";
    static final boolean DEBUG = false;

	/**
	 * Created during field initialization, so it is bound to the looper of the thread that builds
	 * the activity. It forwards every message unfiltered to handleMsg.
	 */
	protected Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MedBaseActivity.this.handleMsg(msg);
		}
	};

	/**
	 * Drops null intents and logs the action before handing the intent to the subclass hook.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                xUtil.log(TAG, "receive intent " + (action != null ? action : "null"));
                MedBaseActivity.this.onReceiveBroadcast(context, intent);
            }
        }
    };
    
	protected MedController medController;
    protected ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MedController is a single instance per application context, shared by all activities.
		medController = MedController.getInstance(getApplicationContext());
		medController.setUIHandler(mUiHandler);

		IntentFilter ifilter = new IntentFilter();
		// Subclasses add their actions to the filter here. This must happen before registration,
		// because a filter with no actions matches no intent.
		registerBroadcast(ifilter);

        // Local broadcast: only intents sent inside the app are received.
		LocalBroadcastManager.getInstance(MedBaseActivity.this).registerReceiver(mReceiver,
				ifilter);

		// Adds this activity to the ExitApplication instance.
		ExitApplication.getInstance().addActivity(this);
	}

	protected void registerBroadcast(IntentFilter ifilter) {

	}
	
	/**
	 * The return value is ignored by the receiver above.
	 */
	protected boolean onReceiveBroadcast(Context context, Intent intent)
	{
	    return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Another activity may have taken over the shared controller's handler. Resetting it here
		// sends replies back to this screen once it is in the foreground again.
		medController.setUIHandler(mUiHandler);
	}
    
    protected void showProcessingDialog()
    {
        showProcessingDialog(true);
    }
    
    protected void showProcessingDialog(boolean cancelable)
    {
        final String strProcessing = getResources().getString(R.string.processing);
        // Each call builds a new dialog and replaces the reference, so dismissProcessingDialog
        // only closes the most recent one.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(strProcessing);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(cancelable);
        pDialog.show();
    }
    
    protected void dismissProcessingDialog()
    {
        // pDialog is null until the first show, so a dismiss before any show does nothing.
        if (pDialog != null)
        {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        xUtil.log(TAG, "onDestroy");
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
    
    public void onClick(View v)
    {
        xUtil.log(TAG, "onClick");
    }
    
    /**
     * By default every message is ignored; subclasses switch on msg.what.
     */
    protected void handleMsg(Message msg)
    {
    	
    }
    
    protected void toast(int stringID)
    {
        Toast.makeText(this, stringID, Toast.LENGTH_LONG).show();
    }

    protected void setTitleText(int resourceId)
    {
        // Needs a layout containing navigation_title to be set already; otherwise findViewById
        // returns null and setText throws.
        TextView tvTitle = (TextView) findViewById(R.id.navigation_title);
        tvTitle.setText(resourceId);
    }

    protected void setLeftButtonVisibility(int visibility)
    {
        Button btnLeft = (Button) findViewById(R.id.navigation_left_button);
        btnLeft.setVisibility(visibility);
    }
}
