/*
 * Runs a version check off the UI thread while a cancelable progress dialog is shown, then reports
 * the outcome to a CheckerEventListener. The constructor builds a VersionChecker and a dialog
 * cancel listener. onPreExecute shows the dialog. doInBackground calls checkUpdateWithdata and
 * keeps the CheckerResult in mResult. onPostExecute dismisses the dialog and calls either
 * hasUpdate with the result's JSON or noUpdateNotification.
 */
package com.evletra.ads.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class CheckUpdateTask extends AsyncTask<String, Integer, Integer> {
	private CheckerEventListener listener;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private DialogInterface.OnCancelListener cancelListener;
	private CheckUpdateTask mCheckUpdateTask;
	private CheckerResult mResult;
	private VersionChecker mVersionChecker;
	private String dialogTitle;
	private String dialogContent;
	
	public CheckUpdateTask(Context context, CheckerEventListener eventListener, String dialogtitle, String dialogcontent){
		mContext = context;
		mVersionChecker = new VersionChecker(context, eventListener, false);
		listener = eventListener;
		mCheckUpdateTask = this;
		// Cancelling the dialog, for example with the back button, cancels this task with
		// interruption. AsyncTask then calls onCancelled instead of onPostExecute, so neither
		// listener callback fires.
		cancelListener = new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				mCheckUpdateTask.cancel(true);
			}
			
		};
		dialogTitle = dialogtitle;
		dialogContent = dialogcontent;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = ProgressDialog.show(mContext, dialogTitle,
				dialogContent, true, true, cancelListener);
	}

	@Override
	protected Integer doInBackground(String... keys) {
		mResult = mVersionChecker.checkUpdateWithdata();
		// Maps the flag to 1 for an update and 0 for none. mResult is kept in a field so
		// onPostExecute can hand its JSON to the listener.
		return mResult.needUpdate ? 1 : 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		if (result == 1) {
			listener.hasUpdate(mResult.js);
		} else {
			listener.noUpdateNotification();
		}
	}
}
