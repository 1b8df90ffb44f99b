package com.norranor.ringtones.sb.naturesb.host;

import android.provider.ContactsContract.Contacts;

/**
 * Host stand-in for the contacts provider, which Robolectric lacks: the contacts with their display
 * name and custom ringtone.
 */
public class ContactsProvider extends TableProvider {

	public ContactsProvider() {
		// Only these two columns, unlike Android's contacts provider.
		super("contacts", Contacts.DISPLAY_NAME + ", " + Contacts.CUSTOM_RINGTONE);
	}
}
