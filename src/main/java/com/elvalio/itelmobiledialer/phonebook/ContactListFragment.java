/*
 * Lists every contact on the device, sorted by display name, for the phone book's contacts page;
 * the public updateDetailsFromContacts makes the package-only updateDetails callable from other
 * packages.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

/**
 * All the device's contacts, by name.
 */
public class ContactListFragment extends PhoneBookListFragment {

	@Override
	Cursor query(ContentResolver resolver) {
		return resolver.query(Contacts.CONTENT_URI, PROJECTION, null, null, Contacts.DISPLAY_NAME);
	}

	public final void updateDetailsFromContacts() {
		updateDetails();
	}
}
