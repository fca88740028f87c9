/*
 * Fragment version of the contact details screen. It is used both as the pane in the container
 * activity's layout and as the overlay added by showDetails. The contact comes from its arguments,
 * from the "dataKey" bundle kept in onSaveInstanceState, or later from updateContact; without any
 * of these it shows the no-contacts view. onCreateView wires up the views, the dialpad receiver, a
 * FragmentLayoutListener on the view tree and a FragmentTouchListener on the root view, while
 * updateContact reloads the name, star, numbers and photo in place. Unlike the activity, an action
 * button keeps the fragment open and only hides the options row.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements GestureDetector.OnGestureListener, View.OnClickListener{
	
	private Handler uiThread;
	private View noContactsView;
	
	private ImageButton favButton = null;
	private String name = null;
	/**
	 * The bundle of the contact currently shown. onSaveInstanceState stores it under "dataKey",
	 * and onCreateView reads it back from there when there are no arguments.
	 */
	private Bundle arguments;

	Long contactId = null;
	String phoneNumber = "";
	ListView phoneNumbers;
	LinearLayout optionsLayout = null;
	private LinearLayout detailsLayout = null;
	
	private ImageButton callButton = null;
	ImageButton smsButton = null;
	ImageButton imsButton = null;
	ImageView contactImage;
	private TextView nameView;
	
	/**
	 * Target photo width for loadContactImage. It is package-visible and is not assigned by this
	 * class's own methods, so it must be set before loadContactImage runs.
	 */
	float screenWidth;
	
	private Bitmap contactBitmap = null;
	Bitmap croppedBitmap = null;
	float scaledHeight;
	int imageOffset;
		
	GestureDetector gestureDetector;
	boolean scrolled = false;
	View rootView;
	
	/**
	 * Registered in onCreateView and unregistered in onDestroyView().
	 */
	private BroadcastReceiver dialpadReceiver = new FragmentDialpadReceiver(this);
	
	/**
	 * Needs an attached activity for the lookup. Any exception counts as not favourite and shows
	 * the empty star.
	 */
	final void updateFavButton(){
		boolean isFavourite = false;
		try
		{
			isFavourite = ContactDataHelper.isFavourite(getActivity(), contactId + "");
		}
		catch(Exception ex)
		{
			Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + ex.getMessage() + ")");
		}
		
		if(isFavourite)
		{
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		}
		else
		{
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}
	
	/**
	 * Two placeholders are used: pic_phonebook_no_image2 when the contact has no photo URI, and
	 * pic_phonebook_no_image when the stream cannot be opened or decoded, since decodeStream(null)
	 * returns null.
	 */
	final void loadContactImage(){
		Uri personUri = ContactDataHelper.getPhotoUri(getActivity(), contactId);
        
		if(personUri == null){
			contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image2);
        }
        else
        {
        	BufferedInputStream buf = null;
			try {
				buf = new BufferedInputStream(getActivity().getContentResolver().openInputStream(personUri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        	
        	contactBitmap = BitmapFactory.decodeStream(buf);
        	try {
        		if(buf != null) buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	if(contactBitmap == null){
        		contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
			}
        }
			
		float ratio = 1f;
		
		// screenWidth must be positive before this runs, because createScaledBitmap throws for a
		// width of 0. Images are scaled to the screen width, keeping aspect: 240 wide on 480 gives
		// ratio 2, 960 wide gives 0.5.
		if(contactBitmap.getWidth() != screenWidth){
			ratio = screenWidth / contactBitmap.getWidth();
		}
		
		scaledHeight = contactBitmap.getHeight()*ratio;
		
		contactBitmap = Bitmap.createScaledBitmap(contactBitmap, (int)screenWidth, (int)scaledHeight, false);
		// Same centred crop as the activity. Example: a scaled height of 400 and a 160 px band at
		// 160 dpi give an offset of 120, keeping rows 120 to 279; a negative result is clamped to
		// 0 below.
		imageOffset = (int) ((scaledHeight - dpToPx(160f, getActivity()))/2f);
		
		if(imageOffset <= 0){
			imageOffset = 0;
		}

		croppedBitmap = Bitmap.createBitmap(contactBitmap, 0, imageOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - imageOffset*2);
		contactImage.setImageBitmap(croppedBitmap);
	}
	
	/**
	 * Public static, with the same floor of 1 px as the activity's copy: 3 dp at 120 dpi gives
	 * 2.25.
	 */
	public static float dpToPx(float dp, Context context){
	    float px =  dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
		if(px < 1)
			return 1;
		
		return px;
	}
	
	private void sendDialerIntent(String type, String phoneNumber){
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(type, phoneNumber);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}
	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);
		
		Log.d("PhoneBookDebug", "Constant decrement " + dpToPx(3f, getActivity()));
		
		Bundle args = getArguments();
		// Arguments win, then the bundle saved under "dataKey", and otherwise null.
		args = (args != null) ? args : (savedInstanceState != null) ? savedInstanceState.getBundle("dataKey") : null;

		// noContact is the empty state: the no-contacts view shows and no favourite or number
		// lookup runs.
		boolean noContact = args == null;
		
		if(!noContact){
			arguments = args;
			name = arguments.getString("name");
			// A bundle without "_id" yields -1.
			contactId = arguments.getLong("_id", -1);
		}
		
		uiThread = new Handler(getActivity().getMainLooper());
		
		optionsLayout = (LinearLayout) rootView.findViewById(R.id.show_options_layout);
		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		optionsLayout.setVisibility(View.GONE);
		detailsLayout = (LinearLayout) rootView.findViewById(R.id.show_details);
		
		// Registered on every view creation; the matching unregister is in onDestroyView, so a
		// view that is recreated does not leave two registrations behind.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver((dialpadReceiver), new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		nameView = (TextView) rootView.findViewById(R.id.display_name);
		phoneNumbers = (ListView) rootView.findViewById(R.id.phoneno);
		
		/*Fav button onClickListener*/
		favButton = (ImageButton)rootView.findViewById(R.id.fav);
        favButton.setOnClickListener(new FragmentFavClickListener(this));
        
        noContactsView = rootView.findViewById(R.id.phonebook_no_contacts_include);
        
        gestureDetector = new GestureDetector(getActivity(), this);
		
		contactImage = (ImageView) rootView.findViewById(R.id.contact_image);
		contactImage.setMinimumHeight((int) dpToPx(160f, getActivity()));
		
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		// The listener receives this fragment and the noContact flag; it is called on each global
		// layout pass of rootView.
		vto.addOnGlobalLayoutListener(new FragmentLayoutListener(this, noContact));
		
		// Touches on the root view go to FragmentTouchListener, which holds this fragment.
		rootView.setOnTouchListener(new FragmentTouchListener(this));
		
		if (!noContact) {
			Log.d("PhoneBookDebug", "args not null");

			updateFavButton();

			ArrayList phoneList = ContactDataHelper.getPhoneNumbers(getActivity(), contactId + "");
			
			nameView.setText(name);

			FragmentPhoneNumberAdapter adapter = new FragmentPhoneNumberAdapter(this, getActivity(), phoneList);
			phoneNumbers.setAdapter(adapter);
		}
		else{
			// In the empty state no number adapter is set and nameView keeps its layout text. A
			// later updateContact hides this view again.
			noContactsView.setVisibility(View.VISIBLE);
		}
		return rootView;
	}
	
	
	@Override
	public final void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// An empty pane saves nothing, so after recreation it opens empty again unless arguments
		// had been set.
		if(arguments != null){
			outState.putBundle("dataKey", arguments);
		}
	}
	
	/**
	 * Must be called after onCreateView, because noContactsView, nameView and phoneNumbers are
	 * assigned there. It ends with loadContactImage, so screenWidth must already be positive. The
	 * new bundle also replaces the one saved in onSaveInstanceState.
	 */
	public final void updateContact(Bundle bundle){
		arguments = bundle;
		name = arguments.getString("name");
		contactId = arguments.getLong("_id", -1);
		
		noContactsView.setVisibility(View.GONE);
		
		updateFavButton();
		ArrayList phoneList = ContactDataHelper.getPhoneNumbers(getActivity(), contactId + "");
		
		nameView.setText(name);
		
		FragmentPhoneNumberAdapter adapter = new FragmentPhoneNumberAdapter(this, getActivity(), phoneList);
		phoneNumbers.setAdapter(adapter);
		
		loadContactImage();
	}
	
	@Override
	public void onClick(View v) {
		// Removes every non-digit, as in the activity, before the number is broadcast.
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		
		switch(v.getId()){
			case R.id.call_button : {
				sendDialerIntent("startcall", phoneNumber);
				Log.d("Call", phoneNumber);
				break;
			}
			case R.id.sms_button : {
				sendDialerIntent("startsms", phoneNumber);
				Log.d("Call", phoneNumber);
				break;
			}
			case R.id.ims_button : {
				sendDialerIntent("startims", phoneNumber);
				Log.d("Call", phoneNumber);
				break;
			}
		}
		
		// Runs after every click, including ids that match no case, and leaves the fragment open.
		optionsLayout.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		scrolled = true;
		
		// Steps are 3 dp here, smaller than the activity's 5 dp, so the band opens more finely. At
		// 320 dpi each downward event lowers the offset by 6 px.
		int toPixel = (int)dpToPx(3, getActivity());
		
		if (distanceY < 0 && imageOffset >= toPixel) { // dragging downwards reveals more of the contact image
			imageOffset -= toPixel;
			contactImage.setImageBitmap(Bitmap.createBitmap(contactBitmap, 0, imageOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - imageOffset*2));
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d("PhoneBookDebug", "enters single tap");
		return true;
	}
	
	@Override
	public final void onStart(){
		super.onStart();
	}
	
	@Override
	public final void onResume(){
		super.onResume();
		
		ForegroundTracker.onActivityResumed();
	}
	
	@Override
	public final void onDestroyView(){
		// Unregisters the receiver added in onCreateView; getActivity() must still be non-null
		// when this runs.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialpadReceiver);
		super.onDestroyView();
	}
	
	
}
