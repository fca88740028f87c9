/*
 * Serves a fixed list of page fragments to a ViewPager that sits inside another fragment, so that
 * fragment's child fragment manager keeps the pages. getItem returns the listed instance itself
 * rather than making a new one.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The given pages, kept by the owning fragment's child fragment manager.
 */
final class PhoneBookPagerAdapter extends FragmentPagerAdapter {

	private final ArrayList<Fragment> pages;

	PhoneBookPagerAdapter(Fragment owner, ArrayList<Fragment> pages) {
		super(owner.getChildFragmentManager());
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		// position must be below pages.size(), which getCount reports.
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
