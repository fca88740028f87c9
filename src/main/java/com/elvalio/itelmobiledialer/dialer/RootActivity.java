package com.elvalio.itelmobiledialer.dialer;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;

/**
 * The launcher: starts DialerService and shows the phone book as an embedded child activity.
 */
public class RootActivity extends ActivityGroup
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startService(new Intent(this, DialerService.class));
        Window phoneBook = getLocalActivityManager().startActivity("phonebook", new Intent(this, PhoneBookContainerActivity.class));
        setContentView(phoneBook.getDecorView());
    }

    /** A back press that the embedded phone book does not consume does what back does here. */
    public void onChildBackPressed()
    {
        onBackPressed();
    }
}
