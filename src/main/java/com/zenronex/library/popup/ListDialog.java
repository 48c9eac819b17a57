/*
 * Cancelable dialog that lists strings in a vertical RecyclerView and reports the index of the
 * tapped row. The constructor stores the array and listener, onCreateView builds the list, and the
 * inner ListAdapter reads listItems directly, so the array passed to show is the one displayed.
 * Tapping a row hides the dialog and calls onSelect with that row's position. Tapping the content
 * view outside the rows dismisses the dialog without a selection.
 */
package com.zenronex.library.popup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenronex.library.R;
import com.zenronex.library.template.BasicDialog;

public class ListDialog extends BasicDialog implements DialogInterface.OnCancelListener {
	//==============================================================================================
	// Inner Classes
	//==============================================================================================

	public interface DialogListener {
		public void onSelect(int index);
	}

	//==============================================================================================
	// Variables
	//==============================================================================================

	private View contentView;
	private RecyclerView list;
	private ListAdapter listAdapter;
	/**
	 * Shared with the adapter; null is treated as an empty list.
	 */
	private String[] listItems;
	/**
	 * When this is null, a row tap does nothing at all and does not even close the dialog.
	 */
	private DialogListener listener;

	//==============================================================================================
	// Override Methods
	//==============================================================================================

	public ListDialog(String[] listItems, DialogListener listener) {
		super();
		setCancelable(true);

		this.listItems = listItems;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		super.onCreateView(inflater, container, savedState);

		contentView = inflater.inflate(R.layout.list_dialog, null, false);
		// Clicks that reach the root, meaning not on a row, dismiss the dialog without calling the
		// listener.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		list = (RecyclerView)contentView.findViewById(R.id.list);
		// Vertical and not reversed, so item 0 sits at the top.
		LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		list.setLayoutManager(layout);
		listAdapter = new ListAdapter();
		list.setAdapter(listAdapter);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public static ListDialog show(AppCompatActivity activity, String[] listItems, DialogListener listener) {
		ListDialog dialog = new ListDialog(listItems, listener);
		return (ListDialog)dialog.show(activity);
	}

	//==============================================================================================
	// List Adapter
	//==============================================================================================

	private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * This is the only view type, and getItemViewType returns it for every position, so
		 * onCreateViewHolder always creates a TableItemView.
		 */
		static final int TYPE_LIST_ITEM = 0;

		@Override
		public int getItemCount() {
			// For example, {"Red","Blue"} gives 2 rows, while null gives 0 and binding never runs.
			return listItems == null ? 0 : listItems.length;
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder holder = null;

			if (viewType == TYPE_LIST_ITEM) {
				View item = View.inflate(getContext(), R.layout.list_dialog_item, null);
				// Inflating with a null parent drops the item layout's own params, so full width
				// and content height are set here. Otherwise RecyclerView's default wrap-content
				// width would keep rows from filling the list.
				item.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				holder = new TableItemView(item);
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
			// The cast holds because every holder comes from onCreateViewHolder as a
			// TableItemView.
			ItemViewHolder holder = (ItemViewHolder)viewHolder;
			holder.onBindViewData(position);
		}

		@Override
		public int getItemViewType(int position) {
			return TYPE_LIST_ITEM;
		}

		/**
		 * Lets each row type bind itself from the position alone, reading its data from the outer
		 * listItems.
		 */
		abstract class ItemViewHolder extends RecyclerView.ViewHolder {
			public ItemViewHolder(View itemView) {
				super(itemView);
			}

			public abstract void onBindViewData(int position);
		}

		class TableItemView extends ItemViewHolder {
			public TableItemView(View itemView) {
				super(itemView);
			}

			@Override
			public void onBindViewData(int position) {
				try {
					TextView itemTxt = (TextView)itemView.findViewById(R.id.itemTxt);
					// Indexes listItems by adapter position, and getItemCount keeps that position
					// within the array's bounds.
					itemTxt.setText(listItems[position]);

					// Each bind sets a new click listener, replacing the one from the row's
					// previous position when views are recycled.
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (listener != null) {
								hide();
								// position is captured at bind time, so with {"Red","Blue"},
								// tapping Blue calls onSelect(1). The dialog is hidden before the
								// callback runs.
								if (listener != null) listener.onSelect(position);
							}
						}
					});
				} catch (Exception ex) {
					// A failure while binding, such as a layout lacking itemTxt, is printed and
					// the row stays as inflated.
					ex.printStackTrace();
				}
			}
		};
	}
}
