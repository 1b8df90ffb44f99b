/*
 * Builds a popup from the popup layout and fills its tracks container with one inflated row per
 * ActionItem, in the order the items are added. show drops the window below the anchor and dismiss
 * closes it. A tap on a row runs only the item's own listener, and nothing here dismisses the
 * window on a tap.
 */
package com.norranor.ringtones.sb.naturesb.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norranor.ringtones.sb.naturesb.R;

/**
 * A popup window shown at the anchor view. It lists its action items in the order they were added,
 * each with its icon and title, and runs an item's listener when the item is tapped.
 */
public class QuickAction {

	private final View anchor;
	private final LayoutInflater inflater;
	private final ViewGroup track;
	private final PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		inflater = LayoutInflater.from(anchor.getContext());
		View root = inflater.inflate(R.layout.popup, null);
		track = (ViewGroup) root.findViewById(R.id.tracks);
		// Focusable, so Back or a tap outside the popup closes it.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void addActionItem(ActionItem action) {
		// Passing track as the parent, with attach set to false, gives the row the container's
		// layout params, and addView then attaches it.
		View item = inflater.inflate(R.layout.action_item, track, false);
		((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
		item.setOnClickListener(action.getListener());
		track.addView(item);
	}

	public void show() {
		// Places the popup under the anchor view.
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
