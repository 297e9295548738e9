/*
 * Shows a dialog offering an app update and downloads the package when the user confirms.
 * newInstance stores the download URL and message in the fragment arguments, and onCreateDialog
 * shows the message with a download button and a dismiss button. On HONEYCOMB and later,
 * downloadApp uses DownloadManager and keeps the last download id in PreferenceWrapper. A repeated
 * tap for the same URL then reports that the download is running or opens the finished file,
 * instead of queuing it again. Older versions hand the URL to an ACTION_VIEW intent.
 */
package cn.dortalor.med_sys_patient;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

public class UpdateAppDialogFragment extends DialogFragment
{
	private static final String KEY_URL = "UpdateAppDialogFragment:url";
	private static final String KEY_UPDATE_INFO = "UpdateAppDialogFragment:update-info";
	public static UpdateAppDialogFragment newInstance(String url, String info)
	{
		UpdateAppDialogFragment frag= new UpdateAppDialogFragment();
		Bundle args = new Bundle();
        // Values kept in the arguments Bundle are restored when the system recreates the fragment.
        args.putString(KEY_URL, url);
        args.putString(KEY_UPDATE_INFO, info);
        frag.setArguments(args);
		return frag;
	}
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = "蘑菇医生有更新了";
		String info = this.getArguments().getString(KEY_UPDATE_INFO);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())  
				.setTitle(title)
				.setMessage(info)
				.setPositiveButton("下载更新", new DialogInterface.OnClickListener() 
				{  
					@Override  
					public void onClick(DialogInterface dialog, int which) 
					{   
						UpdateAppDialogFragment.this.downloadApp();
					}
				}) 
				.setNegativeButton("以后再说", null);
		return builder.create();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void downloadApp()
	{
		String url = this.getArguments().getString(KEY_URL).trim();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The destination is the public Downloads directory on external storage, so without
			// mounted storage only a toast is shown and nothing is queued.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
			{
				Toast.makeText(getActivity(), "找不到SD卡 ，无法下载更新", Toast.LENGTH_LONG).show();
			}
			else
			{
				DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		    	Uri uri = Uri.parse(url);
		    	long prevDownloadId = PreferenceWrapper.getInstance().getAppDownloadId(getActivity());
		    	// An id of -1 is taken to mean no earlier download was recorded, so the query is
		    	// skipped.
		    	if(prevDownloadId != -1)
		    	{
		    		DownloadManager.Query query = new DownloadManager.Query();   
		    		query.setFilterById(prevDownloadId);   
		    		Cursor cursor = downloadManager.query(query);   
		    		try
		    		{
		    			if (cursor != null && cursor.moveToFirst())
		    			{
		    				String prevUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
		    				// The earlier download is reused only for the same URI; a different
		    				// URL falls through and queues a new request.
		    				if(uri.compareTo(Uri.parse(prevUrl)) == 0)
		    				{
		    					String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));  
		    					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		    					
		    					// A failed earlier download matches none of these statuses, so it
		    					// falls through and is queued again.
		    					if(status == DownloadManager.STATUS_PAUSED
		    					|| status == DownloadManager.STATUS_PENDING
		    					|| status == DownloadManager.STATUS_RUNNING)
		    					{
		    						Toast.makeText(getActivity(), "正在下载", Toast.LENGTH_SHORT).show();
		    						return;
		    					}
		    					else if (status == DownloadManager.STATUS_SUCCESSFUL)
		    					{
		    						Intent intent = new Intent(Intent.ACTION_VIEW);
		    						// Opening the finished file with the package MIME type hands
		    						// it to the system installer.
		    						intent.setDataAndType(Uri.parse(uriStr),
		    								"application/vnd.android.package-archive");
		    						this.startActivity(intent);
		    						return;
		    					}
		    				}
		    			}
		    		}
		    		finally
		    		{
		    			// The finally block also runs on the early returns above, so the cursor is
		    			// always closed.
		    			if (cursor != null)	cursor.close();
		    		}
		    	}
		    	
				DownloadManager.Request request = new DownloadManager.Request(uri);   
				request.setTitle(this.getString(R.string.app_name));
				request.setMimeType("application/vnd.android.package-archive");
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,  
				        "PocketDoctor.apk");  
				long id = downloadManager.enqueue(request);
				// Storing the new id lets the next tap find this download and skip queuing a
				// duplicate.
				PreferenceWrapper.getInstance().setAppDownloadId(getActivity(),id);
			}
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));    
			this.startActivity(intent);
		}		
	}
}
