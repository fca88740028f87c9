/*
 * Lists only the contacts whose STARRED column is 1, sorted by display name, for the favourites
 * page; updateDetailsFromFavourites is the public way to run updateDetails.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

/**
 * The starred contacts, by name.
 */
public class FavouritesListFragment extends PhoneBookListFragment {

	@Override
	Cursor query(ContentResolver resolver) {
		return resolver.query(Contacts.CONTENT_URI, PROJECTION, Contacts.STARRED + "=?", new String[] { "1" }, Contacts.DISPLAY_NAME);
	}

	public final void updateDetailsFromFavourites() {
		updateDetails();
	}
}
