/*
 * Shows every contact sorted by display name and, on a tap, writes the ringtone URI from the
 * starting intent into that contact's custom ringtone column, shows a toast with the contact's
 * name and closes. The URI is read once in onCreate and used for the one pick.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.text.MessageFormat;

/**
 * Lists the contacts by name. Picking one gives that contact the ringtone whose media URI is the
 * intent's data.
 */
public class ChooseContactActivity extends ListActivity {

	/**
	 * _ID has to be in the projection because the cursor adapter needs an _id column, and it makes
	 * the id passed to onListItemClick the contact's own id.
	 */
	private static final String[] PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME };

	private Uri mRingtoneUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contact);
		mRingtoneUri = getIntent().getData();

		// A managed query ties the cursor to this activity's lifecycle.
		Cursor cursor = managedQuery(Contacts.CONTENT_URI, PROJECTION, null, null,
				Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.contact_row, cursor,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { R.id.row_display_name }));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		ContentValues values = new ContentValues();
		values.put(Contacts.CUSTOM_RINGTONE, mRingtoneUri.toString());
		// The contact's URI is built from the clicked row's id, so only that one contact is
		// updated.
		getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values,
				null, null);

		// The adapter's cursor stands on the picked row; column 1 is the display name.
		Cursor contact = (Cursor) getListAdapter().getItem(position);
		// The message is formatted with the contact's name as its first argument, for example
		// "Bob".
		CharSequence toastMsg = MessageFormat.format(
				getText(R.string.success_contact_ringtone).toString(), contact.getString(1));
		Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
		// The chooser closes after one pick and returns to the activity that started it.
		finish();
	}
}
