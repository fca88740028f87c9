package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Does for the pane what ShowDetailsActivity.onTouchEvent does: a release after a drag snaps the
 * header back to the first crop.
 */
final class FragmentTouchListener implements View.OnTouchListener {

	private final ShowDetailsFragment fragment;

	FragmentTouchListener(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && fragment.scrolled) {
			fragment.scrolled = false;
			fragment.imageOffset = (int) ((fragment.scaledHeight - ShowDetailsFragment.dpToPx(160f, fragment.getActivity())) / 2f);
			fragment.contactImage.setImageBitmap(fragment.croppedBitmap);
		}
		return fragment.gestureDetector.onTouchEvent(event);
	}
}
