/*
 * Hosts the phone book screen and routes contact details and the Back key. On first creation it
 * adds a PhoneBookFrargment to fragment_container; when the layout has no fragment_container, it
 * hides the title view instead. showDetails either refreshes the details fragment already in the
 * layout or pushes a new one over the list under the tag "showDetailsFragment". onBackPressed and
 * hideOptions look up that fragment by id or by tag to decide whether Back should first close the
 * options row. Any Back press this activity does not consume goes to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

public class PhoneBookContainerActivity extends FragmentActivity implements DetailsRequestListener{
	
	/**
	 * Assigned only on a fresh start; after a restore it stays null, because the fragment manager
	 * re-adds the saved fragment itself.
	 */
	private PhoneBookFrargment phnBookFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phone_book_container);
		
		// check that the Activity is using the layout version with
        // the fragment_container
        if (findViewById(R.id.fragment_container) != null) {

            // nothing to add when restored from a previous state
            if (savedInstanceState != null) {
                // The fragment manager has already restored the earlier phone book fragment, so
                // adding another here would stack a duplicate in the same container.
                return;
            }

            // Create a new Fragment to be placed in the activity layout
            phnBookFrag = new PhoneBookFrargment();

            // pass the Intent's extras to the fragment as arguments
            phnBookFrag.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, phnBookFrag).commit();
        }
        else{
        	// This branch assumes the other layout variant defines R.id.title; if it does not,
        	// findViewById returns null and the next line throws.
        	View view = findViewById(R.id.title);
        	view.setVisibility(View.GONE);
        }
	}

	
	@Override
	public void onBackPressed(){
		// Both sources count: the pane defined in the layout, found by id, and the overlay that
		// showDetails adds, found by its tag.
		boolean isShowDetails = ((getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) ||
								(this.getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null)
								);
        
        // With a details fragment present, Back closes the options row first and makes the number
        // list clickable again. Otherwise the default handling pops the back stack, which removes
        // an overlay added by showDetails. The return keeps RootActivity out of it. Without an
        // options view, control falls through to the parent.
        if(isShowDetails){
        	View options = findViewById(R.id.show_options_layout);
        	ListView phnNumList = (ListView) findViewById(R.id.phoneno);

        	if(options != null){
        		if(options.getVisibility() == View.VISIBLE){
        			options.setVisibility(View.GONE);
        			phnNumList.setClickable(true);
        		}
        		else{
        			super.onBackPressed();
        		}
        		return;
        	}
        }
        // The cast requires this activity to be embedded in a RootActivity; for a standalone
        // activity getParent() returns null.
        RootActivity root = (RootActivity) getParent();
        root.onChildBackPressed();
	}
	
	/**
	 * Same test as onBackPressed, but when there is no details fragment or no options view it does
	 * nothing, and it never forwards to RootActivity.
	 */
	public final void hideOptions(){
		boolean isShowDetails = (getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null);
        boolean fromfragmentBack = getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null;
        
        if(isShowDetails || fromfragmentBack){
        	View options = findViewById(R.id.show_options_layout);
        	ListView phnNumList = (ListView) findViewById(R.id.phoneno);

        	if(options != null){
        		if(options.getVisibility() == View.VISIBLE){
        			options.setVisibility(View.GONE);
        			phnNumList.setClickable(true);
        		}
        		else{
        			super.onBackPressed();
        		}
        	}
        }
	}

	@Override
	public final void showDetails(Bundle details) {
		// Reuses the details pane from the layout when it exists. Otherwise it adds one over the
		// phone book in fragment_container, under the tag that onBackPressed and hideOptions look up.
		ShowDetailsFragment showDetailsFrag = (ShowDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
		
		if(showDetailsFrag != null){
			showDetailsFrag.updateContact(details);
		}
		else{
			showDetailsFrag = new ShowDetailsFragment();
			showDetailsFrag.setArguments(details);
			
			FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
			fragTransaction.add(R.id.fragment_container, showDetailsFrag, "showDetailsFragment");
            // Putting the transaction on the back stack is what lets super.onBackPressed() remove
            // the overlay and return to the list.
            fragTransaction.addToBackStack(null);
            fragTransaction.commit();
		}
	}
}
