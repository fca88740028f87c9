/*
 * Adapts the pager's three-method listener to PageSelectionListener. Only a page selection is
 * passed on, with the page's index; scroll progress and changes of scroll state are ignored.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;

/**
 * The pager's page change listener: hands the selected page on.
 */
final class PageChangeListener implements ViewPager.OnPageChangeListener {

	private final PageSelectionListener listener;

	PageChangeListener(PageSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageSelected(int position) {
		listener.onPageSelected(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
