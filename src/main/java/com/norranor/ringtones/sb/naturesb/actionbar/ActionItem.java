/*
 * Holds the title, icon and click listener of one popup action. QuickAction reads all three once,
 * when the item is added, so later setter calls do not change a row that is already shown.
 */
package com.norranor.ringtones.sb.naturesb.actionbar;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One action of a QuickAction popup: its title, its icon and what a tap on it does.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
