/*
 * Activity skeleton built on BasicActivity: on create it reads the intent extras, its onClick
 * hides the soft keyboard, and request runs a single background POST with a loading dialog.
 * Responses whose retCode is not "200" are shown in a toast. The onReq flag keeps overlapping
 * requests from running.
 */
package com.zenronex.library.template;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenronex.library.app.LibKey;
import com.zenronex.library.http.RestRequestor;

import org.json.JSONObject;

public class TemplateActivity extends BasicActivity {

	/**
	 * Set in onPreExecute and cleared in onPostExecute; while it is true, request returns at once.
	 */
	private boolean onReq;

	private Bundle args;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void init(){
		try{
			args = getIntent().getExtras();
			// When the intent has no extras, args stays null.
			if(args == null) return;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onClick(View view) {
		(((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		view.getId();
	}

	private synchronized void request(){
		if(onReq) return;
		try{
			// Without user info no request is sent.
			if(LibKey.getUserInfo() == null) return;
			(new AsyncTask<Void, Void, Bundle>(){
				@Override
				protected void onPreExecute() {
					onReq = true;
					showLoadingDialog(null, true);
				}

				@Override
				protected Bundle doInBackground(Void... params) {
					JSONObject requestBody = null;
					try{
						requestBody = RestRequestor.buildPayload();
						requestBody.put("", "");
					}catch(Exception e){
						e.printStackTrace();
					}
					// Sent even when building the payload failed, because the catch above only
					// logs the error.
					return RestRequestor.requestPost("", requestBody, true, false);
				}

				@Override
				protected void onPostExecute(Bundle tmpBundle) {
					onReq = false;
					dismissLoadingDialog();

					try{
						String retCode;
						String retMsg;

						// Expects a "resBody" bundle holding retCode and retMsg; a null result or
						// a missing retCode throws and ends in a long toast with the exception
						// message.
						tmpBundle = tmpBundle.getBundle("resBody");
						retCode = tmpBundle.getString("retCode");
						retMsg = tmpBundle.getString("retMsg");
						if(!retCode.equals("200")) showToast(retMsg+"(retCode:"+retCode+")", true);
					}catch(Exception e){
						e.printStackTrace();
						showToast(e.getMessage(), false);
						return;
					}
				}
			}).execute();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
	}

	public void showActivity(Bundle args){
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
