/*
 * Dialog skeleton on BasicDialog: the static show attaches the arguments and displays the dialog,
 * and onCreateView inflates the template layout. Its click listener only reads the view id.
 */
package com.zenronex.library.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zenronex.library.R;

public class TemplateDialog extends BasicDialog {

	private View contentView;

	public TemplateDialog() {
	}

	/**
	 * Shows a new TemplateDialog on the given activity.
	 */
	public static BasicDialog show(AppCompatActivity act, Bundle args) {
		TemplateDialog dialog = new TemplateDialog();
		// Arguments are set before showing, so the lifecycle methods can read them through
		// getArguments.
		dialog.setArguments(args);
		return dialog.show(act);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent, so layout parameters on the layout's root element are not
		// applied.
		contentView = inflater.inflate(R.layout.template_dialog, null, false);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			view.getId();
		}
	};
}
