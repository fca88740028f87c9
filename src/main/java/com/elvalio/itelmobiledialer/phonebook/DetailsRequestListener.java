package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/**
 * Shows a contact's details in the pane: the bundle holds "name", "_id" and "lookup".
 */
public interface DetailsRequestListener {
	void showDetails(Bundle details);
}
