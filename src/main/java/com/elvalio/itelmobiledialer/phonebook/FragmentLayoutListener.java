package com.elvalio.itelmobiledialer.phonebook;

import android.view.ViewTreeObserver;

/**
 * Once the pane is laid out, takes its width for the photo header and loads the photo where a
 * contact is shown.
 */
final class FragmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final ShowDetailsFragment fragment;
	private final boolean noContact;

	FragmentLayoutListener(ShowDetailsFragment fragment, boolean noContact) {
		this.fragment = fragment;
		this.noContact = noContact;
	}

	@Override
	public void onGlobalLayout() {
		fragment.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		fragment.screenWidth = fragment.rootView.getWidth();
		if (!noContact) {
			fragment.loadContactImage();
		}
	}
}
