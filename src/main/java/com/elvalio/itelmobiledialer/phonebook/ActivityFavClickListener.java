/*
 * Toggles the starred flag of the owner's contact by reading the current flag and writing its
 * opposite, then redraws the button so it shows the new state.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactDataHelper;

/**
 * Flips the shown contact's star.
 */
final class ActivityFavClickListener implements View.OnClickListener {

	private final ShowDetailsActivity owner;

	ActivityFavClickListener(ShowDetailsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		String id = owner.contactId + "";
		ContactDataHelper.setFavourite(owner, id, !ContactDataHelper.isFavourite(owner, id));
		owner.updateFavButton();
	}
}
