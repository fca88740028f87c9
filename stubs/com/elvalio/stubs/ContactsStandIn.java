package com.elvalio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Contacts and their phone numbers live in an in-memory SQLite database under the
 * ContactsContract column names; it answers queries of Contacts.CONTENT_URI and
 * Phone.CONTENT_URI, and updates, such as the starred flag. Rows are put in by addContact.
 */
public class ContactsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		return true;
	}

	/** Adds a contact with its numbers; photoUri may be null. Returns its _id. */
	public long addContact(String name, boolean starred, String photoUri, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("lookup", name.replace(' ', '.'));
		contact.put("starred", starred ? 1 : 0);
		contact.put("photo_uri", photoUri);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", number.trim());
			db.insert("phones", null, phone);
		}
		return id;
	}

	/** content://com.android.contacts/data/phones holds the numbers, contacts/ the contacts. */
	private static String table(Uri uri) {
		switch (uri.getPathSegments().get(0)) {
			case "contacts": return "contacts";
			case "data": return "phones";
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
