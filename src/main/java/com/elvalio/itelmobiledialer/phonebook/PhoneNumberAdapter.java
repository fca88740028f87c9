package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * A row for each of a contact's numbers; a tap on a row hands its number to choose().
 */
abstract class PhoneNumberAdapter extends ArrayAdapter<String> implements View.OnClickListener {

	PhoneNumberAdapter(Context context, ArrayList<String> numbers) {
		super(context, android.R.layout.simple_list_item_1, numbers);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		row.setTag(getItem(position));
		row.setOnClickListener(this);
		return row;
	}

	@Override
	public void onClick(View row) {
		choose((String) row.getTag());
	}

	/** Takes the number for the options and shows them; back hides them again. */
	abstract void choose(String number);
}
