/*
 * Cancelable message dialog built on BasicDialog that shows a line of text and reacts to taps
 * anywhere on its content. The static show method builds it from a message and a listener and
 * returns the instance that BasicDialog.show hands back. The listener is called from onDismiss, so
 * it fires on any dismissal, not only on a cancel.
 */
package com.zenronex.library.popup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenronex.library.R;
import com.zenronex.library.template.BasicDialog;

public class ConfirmDialog extends BasicDialog implements DialogInterface.OnCancelListener {
	//==============================================================================================
	// Inner Classes
	//==============================================================================================

	public interface DialogListener {
		public void onCancel();
	}

	//==============================================================================================
	// Variables
	//==============================================================================================

	private String msg;
	private View contentView;
	private DialogListener listener;

	//==============================================================================================
	// Override Methods
	//==============================================================================================

	public ConfirmDialog(String msg, DialogListener listener) {
		super();
		// Being cancelable lets a back press or an outside touch close the dialog, and that
		// closing also reaches onDismiss and the listener.
		setCancelable(true);

		this.msg = msg;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		super.onCreateView(inflater, container, savedState);

		contentView = inflater.inflate(R.layout.confirm_dialog, null, false);
		((TextView)contentView.findViewById(R.id.msgTxt)).setText(msg);

		// The whole content view is the tap target, not a separate button.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// A null listener is allowed; the callback runs after the base dismissal handling.
		if (listener != null) listener.onCancel();
	}

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public static ConfirmDialog show(AppCompatActivity activity, String msg, DialogListener listener) {
		ConfirmDialog dialog = new ConfirmDialog(msg, listener);
		// The cast succeeds only if BasicDialog.show returns this ConfirmDialog instance.
		return (ConfirmDialog)dialog.show(activity);
	}
}
