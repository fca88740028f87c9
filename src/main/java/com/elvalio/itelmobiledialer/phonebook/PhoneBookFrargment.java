/*
 * Builds the phone book's two-page pager: favourites at index 0 and contacts at index 1, opening
 * on contacts. Tapping either tab moves the pager and the indicator under the tabs. Page changes
 * from swiping come in through a PageChangeListener that holds this fragment as its
 * PageSelectionListener. When the activity layout contains a details pane, onPageSelected asks the
 * list that has just been shown to refresh that pane. The page indices depend on the order in
 * which the pages are added to pageList.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

import java.util.ArrayList;

public class PhoneBookFrargment extends Fragment implements View.OnClickListener, PageSelectionListener{

	private LinearLayout contactsTab;
	private LinearLayout favouritesTab;
	private ViewPager viewPager;
	private ContactListFragment contactsPage;
	private FavouritesListFragment favouritesPage;
	private PhoneBookPagerAdapter pagerAdapter;
	
	View rootView;
	View contactsIndicator;
	View favouritesIndicator;
	

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.phonebook_main, container, false);
		
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		
		// The order of the add calls fixes the indices: favourites becomes 0 and contacts becomes
		// 1. onClick and onPageSelected rely on these numbers.
		ArrayList<Fragment> pageList = new ArrayList<Fragment>();
		
		favouritesPage = new FavouritesListFragment();
		contactsPage = new ContactListFragment();
		
		pageList.add(favouritesPage);
		pageList.add(contactsPage);
		
		pagerAdapter = new PhoneBookPagerAdapter(this, pageList);
		viewPager.setAdapter(pagerAdapter);
		// Opens on contacts; the two indicator calls below make the tab underline match that page.
		viewPager.setCurrentItem(1);
		
		contactsIndicator = rootView.findViewById(R.id.contacts_indicator);
		favouritesIndicator = rootView.findViewById(R.id.favourites_indicator);
		
		contactsIndicator.setVisibility(View.VISIBLE);
		favouritesIndicator.setVisibility(View.INVISIBLE);
		
		contactsTab = (LinearLayout) rootView.findViewById(R.id.contacts);
		favouritesTab = (LinearLayout) rootView.findViewById(R.id.favourites);
		
		contactsTab.setOnClickListener(this);
		favouritesTab.setOnClickListener(this);
		
        // PageChangeListener receives this fragment, which implements PageSelectionListener
        // through onPageSelected.
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
		
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public final void onPageSelected(int position) {
		// Only the pane declared in the layout (found by id) triggers a refresh. The overlay that
		// the container adds by tag does not.
		if(this.getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
        if(position == 1){
        	// The casts assume index 1 holds a ContactListFragment and index 0 a
        	// FavouritesListFragment, as set up in onCreateView.
        	Log.d("PhoneBookDebug", "From Contact View");
        	((ContactListFragment) pagerAdapter.instantiateItem(viewPager, 1)).updateDetailsFromContacts();
        }
        else if(position == 0){
        	Log.d("PhoneBookDebug", "From Show Fav");
        	((FavouritesListFragment) pagerAdapter.instantiateItem(viewPager, 0)).updateDetailsFromFavourites();
        }
		}
	}


	@Override
	public void onClick(View v) {
		Log.v("Tab id", v.getId() + "");
		
		// Each tab updates both indicators before it changes the page. Ids other than the two tabs
		// do nothing.
		switch(v.getId()){
			case R.id.contacts: {
				contactsIndicator.setVisibility(View.VISIBLE);
				favouritesIndicator.setVisibility(View.INVISIBLE);
				viewPager.setCurrentItem(1);
				break;
			}
			
			case R.id.favourites: {
				contactsIndicator.setVisibility(View.INVISIBLE);
				favouritesIndicator.setVisibility(View.VISIBLE);
				viewPager.setCurrentItem(0);
				break;
			}
		}
	}
}
