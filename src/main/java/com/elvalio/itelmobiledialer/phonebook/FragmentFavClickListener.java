/*
 * Toggles the starred flag of the pane's contact, then redraws the button. A fragment is not a
 * Context, so the fragment's activity is passed to ContactDataHelper for both the read and the
 * write.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactDataHelper;

/**
 * Flips the shown contact's star.
 */
final class FragmentFavClickListener implements View.OnClickListener {

	private final ShowDetailsFragment owner;

	FragmentFavClickListener(ShowDetailsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Context context = owner.getActivity();
		String id = owner.contactId + "";
		ContactDataHelper.setFavourite(context, id, !ContactDataHelper.isFavourite(context, id));
		owner.updateFavButton();
	}
}
