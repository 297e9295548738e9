/*
 * Gives each controller a private HandlerThread named after its subclass. sendRequest queues a
 * Message onto that thread, where the overridable handleMessage does the work. sendMessageToUI
 * posts results to the handler that setUIHandler last supplied. init must run before any
 * sendRequest, because it creates the worker handler. Replies are dropped while no UI handler is
 * set.
 */
package cn.dortalor.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs each request on the controller's own worker thread and hands the reply to the UI handler.
 * Every instance has its own worker and UI handler.
 */
public class ControllerBase {
	private Handler mWorkHandler;
	private Handler mUIHandler;

	public void init(Context context) {
		HandlerThread worker = new HandlerThread(getClass().getSimpleName());
		worker.start();
		mWorkHandler = new Handler(worker.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ControllerBase.this.handleMessage(msg);
			}
		};
	}

	/**
	 * Runs on the worker thread for every queued request.
	 */
	public void handleMessage(Message msg) {
	}

	public void sendRequest(int what, Object obj) {
		sendRequest(what, 0, 0, obj);
	}

	public void sendRequest(int what, int arg1, Object obj) {
		sendRequest(what, arg1, 0, obj);
	}

	public void sendRequest(int what, int arg1, int arg2, Object obj) {
		mWorkHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}

	public void setUIHandler(Handler handler) {
		mUIHandler = handler;
	}

	public void sendMessageToUI(int what, int arg1, int arg2, Object obj) {
		// The handler is read once into a local, so a setUIHandler(null) from another thread
		// between the check and the send cannot turn into a NullPointerException.
		Handler handler = mUIHandler;
		if (handler != null) {
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}
}
