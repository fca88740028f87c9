/*
 * Robolectric tests of the contact details screen, both as a standalone ShowDetailsActivity and as
 * a ShowDetailsFragment pane inside the phone book that RootActivity embeds. Each test adds
 * contacts to the ContactsStandIn registered in setUp and opens the screen for one of them. It
 * then drives header pulls and releases, the favourite button, the number list and its options,
 * and the dialpad broadcast. Results are checked through the header bitmap, ContactDataHelper and
 * the intents collected in dialer. Broadcasts are delivered through the main looper, so a test
 * idles it before reading dialer.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static com.elvalio.itelmobiledialer.phonebook.PhoneBookTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;
import com.elvalio.stubs.ContactsStandIn;
import com.elvalio.stubs.HostQuirks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every intent sent locally on the dialer GUI action, in arrival order. A test reads index 0
	 * as the first call or SMS request.
	 */
	private final ArrayList<Intent> dialer = new ArrayList<Intent>();
	private ContactsStandIn contacts;

	@Before
	public void setUp() {
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// LocalBroadcastManager queues a sent broadcast and delivers it on the main looper, so the
		// receiver runs only once that looper is idled.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialer.add(intent);
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. The name extra is
	 * always "Ann Ames", even for the "Wide" contact, which is checked only for its header height.
	 */
	private ShowDetailsActivity open(long id) {
		Intent intent = new Intent(app, ShowDetailsActivity.class).putExtra("_id", id).putExtra("name", "Ann Ames");
		return Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
	}

	/** A file URI of a red PNG of that size. */
	private static String photo(int width, int height) throws Exception {
		File photo = File.createTempFile("photo", ".png");
		Bitmap red = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return "file://" + photo.getPath();
	}

	/**
	 * The same "_id" and "name" pair that open() passes as extras, here for
	 * PhoneBookContainerActivity.showDetails. Each contact gets the single number "(555) 0100".
	 */
	private Bundle contact(String name, String photoUri) {
		Bundle contact = new Bundle();
		contact.putLong("_id", contacts.addContact(name, false, photoUri, "(555) 0100"));
		contact.putString("name", name);
		return contact;
	}

	private static Bitmap header(View screen) {
		// This cast fails unless the header drawable is a BitmapDrawable, which is true for both
		// the photo and the placeholder.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.contact_image)).getDrawable()).getBitmap();
	}

	private void dialpad() {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
		// The dialpad receivers run here, so the caller can assert on their effect right after
		// this call.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void activityShowsContactStarsAndSendsCallDigitsOnly() throws Exception {
		// The first number has a plus sign, spaces and a dash, so the startcall extra below shows
		// that only its digits are sent: "15550100".
		long id = contacts.addContact("Ann Ames", false, photo(100, 400), "+1 555-0100", "555 0101");
		ShowDetailsActivity details = open(id);
		View screen = details.getWindow().getDecorView();

		assertEquals("Ann Ames", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
		// 100x400 scaled to the 320px screen width is 1280 high, cropped to 160dp (160px here)
		assertEquals(320, header(screen).getWidth());
		assertEquals(160, header(screen).getHeight());
		// A red top-left pixel shows that the photo was drawn and not the placeholder.
		assertEquals(Color.RED, header(screen).getPixel(0, 0));
		// a wider photo is scaled down whole: 640x200 becomes 320x100
		assertEquals(100, header(open(contacts.addContact("Wide", false, photo(640, 200))).getWindow().getDecorView()).getHeight());

		// A distanceY of -10 is a downward pull, which grows the header by the full 10 px, from
		// 160 to 170. Lifting the finger with ACTION_UP snaps it back to the cropped height.
		details.onScroll(null, null, 0, -10);
		assertEquals(170, header(screen).getHeight());
		details.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(160, header(screen).getHeight());

		// Each click flips the starred flag in the provider. isFavourite takes the contact id as a
		// string.
		details.findViewById(R.id.fav).performClick();
		assertTrue(ContactDataHelper.isFavourite(app, id + ""));
		details.findViewById(R.id.fav).performClick();
		assertFalse(ContactDataHelper.isFavourite(app, id + ""));

		ListView numbers = (ListView) details.findViewById(R.id.phoneno);
		// The list shows a number as stored, spaces included, unlike the digits-only call extra.
		assertEquals("555 0101", row(numbers, 1));
		View options = details.findViewById(R.id.show_options_layout);
		assertEquals(View.GONE, options.getVisibility());
		// getView builds a new row outside the list and clicks it. The click opens the options and
		// makes the list unclickable, so no other row can be picked while they are open.
		numbers.getAdapter().getView(0, null, numbers).performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		assertFalse(numbers.isClickable());

		// The call request reaches dialer only after the looper is idled, and sending it also
		// finishes the activity.
		details.findViewById(R.id.call_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("15550100", dialer.get(0).getStringExtra("startcall"));
		assertTrue(details.isFinishing());
	}

	@Test
	public void activityWithoutPhotoOrNumbersShowsPlaceholderAndDialpadActsAsBack() {
		// No photo URI and no numbers, so the header shows the placeholder colour and the number
		// list is empty.
		long id = contacts.addContact("Ann Ames", false, null);
		ShowDetailsActivity details = open(id);
		View screen = details.getWindow().getDecorView();
		assertEquals(Color.rgb(0x78, 0x90, 0x9c), header(screen).getPixel(0, 0));
		ListView numbers = (ListView) details.findViewById(R.id.phoneno);
		assertEquals(0, numbers.getAdapter().getCount());

		// Puts the screen in the state that a number tap leaves: options open and list locked. The
		// first dialpad broadcast only undoes this; the second, with nothing open, finishes the
		// activity as back would.
		details.optionsLayout.setVisibility(View.VISIBLE);
		numbers.setClickable(false);
		dialpad();
		assertEquals(View.GONE, details.optionsLayout.getVisibility());
		assertTrue(numbers.isClickable());
		assertFalse(details.isFinishing());
		dialpad();
		assertTrue(details.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void paneSendsSmsKeepsOpenAndDialpadThenBackActAsBack() throws Exception {
		// Must run before RootActivity is built, or the embedded phone book activity fails to
		// launch.
		HostQuirks.allowEmbeddedActivities();
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		PhoneBookContainerActivity book = (PhoneBookContainerActivity) root.getLocalActivityManager().getActivity("phonebook");
		shadowOf(book).setParent(root);
		// The "large" qualifier gives the two-pane layout, where this fragment is present from the
		// start.
		ShowDetailsFragment pane = (ShowDetailsFragment) book.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
		book.showDetails(contact("Ann Ames", null));

		// The pane's placeholder colour differs from the activity's.
		assertEquals(Color.rgb(0x8d, 0x6e, 0x63), header(pane.rootView).getPixel(0, 0));
		int cropped = header(pane.rootView).getHeight();
		pane.onScroll(null, null, 0, -10);
		// The same 10 px pull grows the pane header by only 6 px, whereas the activity's grew by
		// 10.
		assertEquals(cropped + 6, header(pane.rootView).getHeight());
		pane.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(cropped, header(pane.rootView).getHeight());

		pane.phoneNumbers.getAdapter().getView(0, null, pane.phoneNumbers).performClick();
		assertEquals(View.VISIBLE, pane.optionsLayout.getVisibility());
		pane.rootView.findViewById(R.id.sms_button).performClick();
		ShadowLooper.idleMainLooper();
		// The SMS number is the digits of "(555) 0100". Sending it also closes the options.
		assertEquals("5550100", dialer.get(0).getStringExtra("startsms"));
		assertEquals(View.GONE, pane.optionsLayout.getVisibility());

		pane.optionsLayout.setVisibility(View.VISIBLE);
		pane.phoneNumbers.setClickable(false);
		dialpad();
		assertEquals(View.GONE, pane.optionsLayout.getVisibility());
		assertTrue(pane.phoneNumbers.isClickable());
		// In the pane the dialpad only closes the options and leaves the book open; a later back
		// finishes the book.
		assertFalse(book.isFinishing());
		book.onBackPressed();
		assertTrue(book.isFinishing());
	}

	@Test
	public void singlePaneShowsDetailsOverThePhoneBookUntilBack() throws Exception {
		HostQuirks.allowEmbeddedActivities();
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		PhoneBookContainerActivity book = (PhoneBookContainerActivity) root.getLocalActivityManager().getActivity("phonebook");
		// Without the large qualifier the phone book is single-pane, so showDetails puts the
		// details over it. A 640x200 photo gives a 100 px header, as in the activity.
		book.showDetails(contact("Wide", photo(640, 200)));
		ShadowLooper.idleMainLooper();
		View screen = book.getWindow().getDecorView();
		assertTrue(book.findViewById(R.id.display_name).isShown());
		assertEquals("Wide", ((TextView) book.findViewById(R.id.display_name)).getText().toString());
		assertEquals(100, header(screen).getHeight());

		book.onBackPressed();
		ShadowLooper.idleMainLooper();
		// After back the details views are gone and the phone book's pager shows again.
		assertEquals(null, book.findViewById(R.id.display_name));
		assertTrue(book.findViewById(R.id.viewPager).isShown());
	}
}
