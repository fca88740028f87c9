package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

/**
 * A list of contacts by name, the part that the contacts and favourites pages share. A tap shows
 * the contact's details: in the pane where the layout holds one, else in ShowDetailsActivity.
 */
abstract class PhoneBookListFragment extends ListFragment {

	static final String[] PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY };

	private Cursor contacts;
	private int chosen = 0;

	/** The list's contacts, in PROJECTION's columns. */
	abstract Cursor query(ContentResolver resolver);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		contacts = query(getActivity().getContentResolver());
		setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, contacts,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	public void onDestroyView() {
		contacts.close();
		contacts = null;
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView list, View row, int position, long id) {
		chosen = position;
		showContact(position);
	}

	/** Shows the chosen contact, or the first, in the details pane. */
	final void updateDetails() {
		if (contacts != null && contacts.getCount() > 0) {
			showContact(chosen < contacts.getCount() ? chosen : 0);
		}
	}

	private void showContact(int position) {
		contacts.moveToPosition(position);
		Bundle details = new Bundle();
		details.putLong("_id", contacts.getLong(0));
		details.putString("name", contacts.getString(1));
		details.putString("lookup", contacts.getString(2));

		FragmentActivity activity = getActivity();
		if (activity.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			((DetailsRequestListener) activity).showDetails(details);
		} else {
			startActivity(new Intent(activity, ShowDetailsActivity.class).putExtras(details));
		}
	}
}
