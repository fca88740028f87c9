package com.elvalio.stubs;

import android.graphics.Rect;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The app's start under Robolectric, doing the host's part and no more: fills the contacts
 * stand-in from the file that -Dcontacts names (a contact a line: name;starred 1 or 0;number;...),
 * starts the switch stand-in on the port that the app's settings name, creates DialerService and
 * RootActivity, and prints what the screen shows and the switch address that STUN discovery found.
 * Only the README's start command runs it (-Dtest=AppLauncher); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		HostQuirks.allowEmbeddedActivities();
		ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts")))) {
			String[] fields = line.split(";");
			if (fields.length >= 2) {
				contacts.addContact(fields[0].trim(), fields[1].trim().equals("1"), null, Arrays.copyOfRange(fields, 2, fields.length));
			}
		}
		String server = RuntimeEnvironment.getApplication().getString(R.string.default_stun_servers).split(",")[0];
		SwitchStandIn switchServer = new SwitchStandIn(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1).trim()));
		switchServer.start();

		ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Screen:");
		print(root.getWindow().getDecorView(), false);

		for (int i = 0; i < 100 && SipProvider.stunInfo.isSwitchIpInvalid(); i++) {
			Thread.sleep(100);
		}
		System.out.println(SipProvider.stunInfo.isSwitchIpInvalid() ? "Switch: not found"
				: "Switch: " + new String(SipProvider.stunInfo.SWITCH_IP.arr, 0, SipProvider.stunInfo.SWITCH_IP.length) + ":" + SipProvider.stunInfo.SWITCH_PORT);
		service.destroy();
		switchServer.close();
	}

	/** Prints the texts on screen; those in a list are its rows. */
	private static void print(View view, boolean inList) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((inList ? "  row: " : "") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), inList || view instanceof AdapterView);
			}
		}
	}
}
