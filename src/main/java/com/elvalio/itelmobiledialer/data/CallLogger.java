/*
 * Stores each logged SMS as one row of the sms_log table in the app's SQLite database calllog.db,
 * creating the table the first time the database is opened. logSms copies a SmsRecord's four
 * fields into a new row, and the database assigns its _id.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's log of sent SMS, kept in its SQLite database.
 */
public class CallLogger extends SQLiteOpenHelper
{
    public static final String SMS_TABLE = "sms_log";

    public CallLogger(Context context)
    {
        // Schema version 1; SQLiteOpenHelper calls onUpgrade only when this number is above the
        // version the database file already has.
        super(context, "calllog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + SMS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, time INTEGER, message TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Synchronized so that calls from different threads insert through this helper one at a time.
     */
    public synchronized void logSms(SmsRecord record)
    {
        ContentValues values = new ContentValues();
        values.put("number", record.number);
        values.put("time", record.time);
        values.put("message", record.message);
        values.put("status", record.status);
        // The first call opens or creates the database, which runs onCreate on a new file.
        getWritableDatabase().insert(SMS_TABLE, null, values);
    }
}
