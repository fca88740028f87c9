package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The dialpad broadcast hides the pane's options, as back does there.
 */
final class FragmentDialpadReceiver extends BroadcastReceiver {

	private final ShowDetailsFragment owner;

	FragmentDialpadReceiver(ShowDetailsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		((PhoneBookContainerActivity) owner.getActivity()).hideOptions();
	}
}
