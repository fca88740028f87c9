package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The dialpad broadcast does what back does on the details screen.
 */
final class ActivityDialpadReceiver extends BroadcastReceiver {

	private final ShowDetailsActivity owner;

	ActivityDialpadReceiver(ShowDetailsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.onBackPressed();
	}
}
