/*
 * Static helpers over the ContactsContract provider, each keyed by a contact _id: they read or set
 * the starred flag that marks a favourite, list the contact's phone numbers and find its photo
 * URI. Every query closes its cursor in a finally block, so the cursor is closed whether the
 * method returns or throws.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

/**
 * Reads and changes a contact's data through ContactsContract.
 */
public final class ContactDataHelper
{
    /**
     * A selection on the contact _id; each caller passes the id as its single argument.
     */
    private static final String BY_ID = Contacts._ID + "=?";

    private ContactDataHelper()
    {
    }

    public static boolean isFavourite(Context context, String id)
    {
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.STARRED }, BY_ID, new String[] { id }, null);
        try
        {
            // A contact that is not found counts as not a favourite.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
        finally
        {
            c.close();
        }
    }

    /** Sets or clears the contact's starred flag, which makes it a favourite. */
    public static void setFavourite(Context context, String id, boolean favourite)
    {
        ContentValues values = new ContentValues();
        values.put(Contacts.STARRED, favourite ? 1 : 0);
        // Updates every row that matches the id; an unknown id changes nothing.
        context.getContentResolver().update(Contacts.CONTENT_URI, values, BY_ID, new String[] { id });
    }

    public static ArrayList<String> getPhoneNumbers(Context context, String id)
    {
        ArrayList<String> numbers = new ArrayList<String>();
        // Phone rows point to their contact through CONTACT_ID; a contact with no numbers gives an
        // empty list, and the numbers come in the provider's order.
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?", new String[] { id }, null);
        try
        {
            while (c.moveToNext())
                numbers.add(c.getString(0));
        }
        finally
        {
            c.close();
        }
        return numbers;
    }

    /** The contact's photo, or null where it has none. */
    public static Uri getPhotoUri(Context context, Long id)
    {
        // String.valueOf on a null Long gives "null", which matches no contact, so the method then
        // returns null.
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.PHOTO_URI }, BY_ID, new String[] { String.valueOf(id) }, null);
        try
        {
            // A contact without a photo has a null PHOTO_URI, so this returns null both in that
            // case and for an unknown id.
            return c.moveToFirst() && c.getString(0) != null ? Uri.parse(c.getString(0)) : null;
        }
        finally
        {
            c.close();
        }
    }
}
