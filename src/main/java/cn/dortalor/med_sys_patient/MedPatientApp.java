/*
 * Starts ACRA crash reporting when the process starts. The annotation sends each report as JSON by
 * HTTP PUT with basic authentication, and tells the user with a toast.
 */
package cn.dortalor.med_sys_patient;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;


@ReportsCrashes(formKey = "", 
                formUri = "https://reports.example:5984/acra-doctor/_design/acra-storage/_update/report",
                httpMethod = HttpSender.Method.PUT, 
                reportType = HttpSender.Type.JSON, 
                formUriBasicAuthLogin = "YOUR_ACRA_LOGIN", formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD", 
                mode = ReportingInteractionMode.TOAST, 
                resToastText=R.string.crash_toast_text, 
                forceCloseDialogAfterToast = false)
public class MedPatientApp extends Application 
{
		private int doc_id;
		private int pat_id; 
		@Override
		public void onCreate() {
			super.onCreate();
			// Runs in Application.onCreate, so reporting is on before any activity starts.
			ACRA.init(this);
		}
}
