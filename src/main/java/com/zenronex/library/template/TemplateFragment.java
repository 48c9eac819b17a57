/*
 * Fragment skeleton on BasicFragment that inflates its layout once and reuses it when the view is
 * recreated, calling init only on the first inflation. Its onClick hides the soft keyboard.
 * request runs a background POST with a loading dialog, and an onReq flag keeps calls from
 * overlapping. The result is checked for retCode "200", and anything else is shown in a toast.
 * setContent stores a content bundle for later use.
 */
package com.zenronex.library.template;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.http.RestRequestor;

import org.json.JSONObject;

public class TemplateFragment extends BasicFragment implements View.OnClickListener {

	/**
	 * Kept across view recreations so that the same view tree is returned each time.
	 */
	private View contentView;

	private Bundle args;

	/**
	 * True between onPreExecute and onPostExecute, so a second request call returns at once.
	 */
	private boolean onReq;

	private Bundle content;

	public TemplateFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuse the inflated view, detaching it from its old parent first
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.template_fragment, container, false);
			// init runs only here, on the first inflation, and never for a reused view.
			init();
		} else {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				// A view that still has a parent cannot be attached again, so it is detached from
				// the old container before being returned.
				parent.removeView(contentView);
			}
			Log.i(TAG, "+ onCreateView(): reused contentView");
		}

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		(((InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)))
				.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		view.getId();
	}

	private synchronized void request(){
		if(onReq) return;
		try{
			// Without user info no request is made and onReq stays false.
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

						// A null result or a missing retCode throws, and the catch shows the
						// exception message in a long toast.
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

	private synchronized void setContent(Bundle content){
		this.content = content;
		// Null is stored as well, and it ends the method before any later handling.
		if(content == null){
			return;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void init(){
	}

	public void showActivity(Bundle args){
	}
}
