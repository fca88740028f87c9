/*
 * Receives the index of the page the pager has just selected.
 */
package com.elvalio.itelmobiledialer.phonebook;

public interface PageSelectionListener {
	void onPageSelected(int position);
}
