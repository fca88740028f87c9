/*
 * Robolectric tests of the phone book as RootActivity embeds it. The contacts page opens first,
 * the tab buttons switch pages and indicators, a tap opens ShowDetailsActivity on a normal screen,
 * and on a large screen the tapped contact appears in the built-in pane. setUp registers
 * ContactsStandIn for the ContactsContract authority with two contacts, and open() builds
 * RootActivity and finds the embedded activity and its pager.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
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

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	private long bob;
	private RootActivity root;
	private PhoneBookContainerActivity book;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		HostQuirks.allowEmbeddedActivities();
		ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// The id returned for Bob is checked against the _id extra later.
		bob = contacts.addContact("Bob Baker", false, null, "555 0200");
		// Only Alice is added with the flag true, and she is the one the favourites page shows;
		// although she is added second, she still sorts first by name.
		contacts.addContact("Alice Archer", true, null, "555 0100");
	}

	private void open() {
		root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// The key phonebook is the one RootActivity uses when it starts the embedded activity.
		book = (PhoneBookContainerActivity) root.getLocalActivityManager().getActivity("phonebook");
		// Robolectric's getParent() answers only what the shadow was told, not the real parent.
		shadowOf(book).setParent(root);
		pager = (ViewPager) book.findViewById(R.id.viewPager);
	}

	private ListView list(int page) {
		// Page 0 is favourites and page 1 is contacts, as the tab test confirms.
		return ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page)).getListView();
	}

	static String row(ListView list, int position) {
		// Builds a row through the list's adapter and reads the text of that row view.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private void click(int id) {
		book.findViewById(id).performClick();
		// Runs any work the click posted to the main looper before the asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensOnContactsTabAndStartsDialerService() {
		open();
		// RootActivity asks for DialerService before it shows the phone book.
		assertEquals(DialerService.class.getName(), shadowOf(root).getNextStartedService().getComponent().getClassName());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof ContactListFragment);
		assertEquals(View.VISIBLE, book.findViewById(R.id.contacts_indicator).getVisibility());
		assertEquals(View.INVISIBLE, book.findViewById(R.id.favourites_indicator).getVisibility());
		ListView contacts = list(1);
		assertEquals(2, contacts.getAdapter().getCount());
		assertEquals("Alice Archer", row(contacts, 0));
		assertEquals("Bob Baker", row(contacts, 1));
	}

	@Test
	public void tabsSwitchPagesAndIndicator() {
		open();
		click(R.id.favourites);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, book.findViewById(R.id.contacts_indicator).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.favourites_indicator).getVisibility());
		// Only the starred Alice is on the favourites page.
		assertEquals(1, list(0).getAdapter().getCount());
		assertEquals("Alice Archer", row(list(0), 0));

		click(R.id.contacts);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, book.findViewById(R.id.contacts_indicator).getVisibility());
	}

	@Test
	public void tapOnPhoneStartsDetailsActivityAndBackReachesRoot() {
		open();
		// Position 1 of the contacts list is Bob; this layout has no details pane, so the tap
		// starts ShowDetailsActivity.
		list(1).performItemClick(null, 1, 0);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Bob Baker", details.getStringExtra("name"));
		assertEquals(bob, details.getLongExtra("_id", -1));
		assertEquals("Bob.Baker", details.getStringExtra("lookup"));

		assertFalse(root.isFinishing());
		// With no details open, the phone book's back press reaches RootActivity, which then
		// finishes.
		book.onBackPressed();
		assertTrue(root.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneShowsTappedContactThenTheListsChoiceOnTabSwitch() {
		open();
		View pane = book.findViewById(R.id.show_details);
		TextView name = (TextView) book.findViewById(R.id.display_name);
		// Before any tap, the pane shows its no-contacts view.
		assertEquals(View.VISIBLE, book.findViewById(R.id.phonebook_no_contacts_include).getVisibility());

		list(1).performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, book.findViewById(R.id.phonebook_no_contacts_include).getVisibility());
		assertEquals("Bob Baker", name.getText().toString());
		assertEquals("555 0200", row((ListView) pane.findViewById(R.id.phoneno), 0));
		// No activity was started, because the tap went to the pane.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Each tab switch shows the row that list remembers: favourites was never tapped, so it
		// shows its row 0, Alice, while contacts keeps its tapped row 1, Bob.
		click(R.id.favourites);
		assertEquals("Alice Archer", name.getText().toString());
		click(R.id.contacts);
		assertEquals("Bob Baker", name.getText().toString());
	}
}
