/*
 * Owns the service's SipProvider for as long as the service lives: onCreate builds it from the
 * settings and opens its socket, and onDestroy stops it. The provider's login packet asks
 * isPasswordRequired whether to include the password. showMessage posts to the main thread, so
 * code on any thread can show a Toast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

import java.net.SocketException;

/**
 * Runs the signalling engine while the app lives: creates the SipProvider from the app's settings
 * and starts it.
 */
public class DialerService extends Service
{
    public SipProvider sipProvider;
    private Handler uiThread;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Bound to the main looper, so runnables posted from any thread run on the UI thread,
        // where the Toast is shown.
        uiThread = new Handler(getMainLooper());
        sipProvider = new SipProvider(this);
        try
        {
            sipProvider.start();
        }
        catch (SocketException exception)
        {
            // A failed start is only logged, and the service keeps running with a provider that
            // has no working socket.
            Log.e("MobileDialer", "Could not open the signalling socket", exception);
        }
    }

    @Override
    public void onDestroy()
    {
        sipProvider.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means no client can bind, so the service runs only as a started service.
        return null;
    }

    public boolean isPasswordRequired()
    {
        // The stored preference wins; the resource value applies only while the setting has never
        // been stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("password_required", getResources().getBoolean(R.bool.default_password_required));
    }

    /** Shows the text to the user; callable from any thread. */
    public void showMessage(final String message)
    {
        uiThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(DialerService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
