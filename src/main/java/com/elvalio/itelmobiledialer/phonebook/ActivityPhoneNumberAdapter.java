/*
 * Number list for ShowDetailsActivity: the chosen number is stored on the activity for its
 * options, the options layout is shown, and the number list is made unclickable.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

final class ActivityPhoneNumberAdapter extends PhoneNumberAdapter {

	private final ShowDetailsActivity owner;

	ActivityPhoneNumberAdapter(ShowDetailsActivity owner, Context context, ArrayList<String> numbers) {
		super(context, numbers);
		this.owner = owner;
	}

	@Override
	void choose(String number) {
		owner.phoneNumber = number;
		owner.optionsLayout.setVisibility(View.VISIBLE);
		owner.phoneNumbers.setClickable(false);
	}
}
