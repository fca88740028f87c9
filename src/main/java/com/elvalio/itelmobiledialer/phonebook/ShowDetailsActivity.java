/*
 * Shows one contact full-screen: name, favourite star, phone number list, and a photo scaled to
 * the screen width and cropped to a centred band. The contact comes from the launching Intent's
 * "name", "_id" and "lookup" extras. The call, SMS and IMS buttons in optionsLayout broadcast the
 * digits of phoneNumber inside the app and then close the activity; Back hides that row first when
 * it is showing. Downward scroll gestures widen the photo band step by step, and lifting the
 * finger restores the original crop.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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

public class ShowDetailsActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener{
	
	private Handler uiThread;
	
	private ImageButton favButton = null;
	private String name = null;
	private String lookupKey = null;

	Long contactId = null;
	String phoneNumber = "";
	ListView phoneNumbers;
	LinearLayout optionsLayout = null;
	private LinearLayout detailsLayout = null;
	
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	private ImageView contactImage;
	
	private float screenWidth;
	private float screenHeight;
	
	private Bitmap contactBitmap = null;
	private Bitmap croppedBitmap = null;
	private float scaledHeight;
	private int imageOffset;
	private boolean scrolled = false;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Scales dp by densityDpi/160, with a floor of 1 px. For example, 160 dp at 320 dpi gives 320
	 * px, and 0.2 dp at 160 dpi gives 0.2, which is returned as 1.
	 */
	private static float dpToPx(float dp, Context context){
	    float px =  dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
         if(px < 1)
        	 return 1;
	    return px;
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while this activity
	 * exists.
	 */
	private BroadcastReceiver dialpadReceiver = new ActivityDialpadReceiver(this);
	
	/**
	 * Any exception from the favourite lookup counts as not favourite and shows the empty star. A
	 * missing "_id" extra gives contactId -1, which is queried as "-1".
	 */
	final void updateFavButton(){
		boolean isFavourite = false;
		try
		{
			isFavourite = ContactDataHelper.isFavourite(this, contactId + "");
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
	 * The extra key selects the action (startcall, startsms or startims) and the value carries the
	 * number. LocalBroadcastManager delivers it only to receivers inside this app process.
	 */
	private void sendDialerIntent(String type, String phoneNumber){
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(type, phoneNumber);
		LocalBroadcastManager.getInstance(ShowDetailsActivity.this).sendBroadcast(i);
	}
	
	@Override
	public void onBackPressed(){
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
			phoneNumbers.setClickable(true);
		}
		else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Removes every non-digit before sending, so "(555) 010-2000" becomes "5550102000".
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		
		switch(v.getId()){
			case R.id.call_button : {
				sendDialerIntent("startcall", phoneNumber);
				// Each action ends the details screen once the broadcast has gone out.
				finish();
				Log.d("Call", phoneNumber);
				break;
			}
			case R.id.sms_button : {
				sendDialerIntent("startsms", phoneNumber);
				finish();
				Log.d("Call", phoneNumber);
				break;
			}
			case R.id.ims_button : {
				sendDialerIntent("startims", phoneNumber);
				finish();
				Log.d("Call", phoneNumber);
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.phonebook_show_details);
		
		uiThread = new Handler(getMainLooper());
		
		name = getIntent().getStringExtra("name");
		// Defaults to -1 when the extra is absent.
		contactId = getIntent().getLongExtra("_id", -1);
		lookupKey = getIntent().getStringExtra("lookup");
		
		optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		// The options row starts hidden, so Back closes the activity until that row has been
		// shown.
		optionsLayout.setVisibility(View.GONE);
		detailsLayout = (LinearLayout) findViewById(R.id.show_details);
		
		LocalBroadcastManager.getInstance(this).registerReceiver((dialpadReceiver), new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		favButton = (ImageButton)findViewById(R.id.fav);
        favButton.setOnClickListener(new ActivityFavClickListener(this));
        
        updateFavButton();
		
		ArrayList phoneList = ContactDataHelper.getPhoneNumbers(this, contactId + "");
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		// Display.getSize needs API level 13; older devices use the deprecated getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT >= 13){
			display.getSize(size);
			
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		
		gestureDetector = new GestureDetector(this, this);
		
		contactImage = (ImageView) findViewById(R.id.contact_image);
		// 160 dp is both the photo's minimum height and the height of the band the photo is
		// cropped to below.
		contactImage.setMinimumHeight((int) dpToPx(160f, this));
		
		Uri personUri = ContactDataHelper.getPhotoUri(this, contactId);
        
		if(personUri == null){
			contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        }
        else
        {
        	// If openInputStream throws, buf stays null. decodeStream(null) returns null, so the
        	// placeholder check below covers both a missing file and undecodable data.
        	BufferedInputStream buf = null;
			try {
				buf = new BufferedInputStream(getContentResolver().openInputStream(personUri));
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
		
		// Images are scaled to the screen width, keeping aspect: a 240x320 photo on a 480-wide
		// screen gets ratio 2 and becomes 480x640, a 960x640 one gets ratio 0.5 and becomes 480x320.
		if(contactBitmap.getWidth() != screenWidth){
			ratio = screenWidth / contactBitmap.getWidth();
		}
		
		scaledHeight = contactBitmap.getHeight()*ratio;
		
		// The casts to int truncate, so a scaled height of 426.7 becomes 426 rows.
		contactBitmap = Bitmap.createScaledBitmap(contactBitmap, (int)screenWidth, (int)scaledHeight, false);
		// Half of the extra height above the 160 dp band is trimmed from the top and the same from
		// the bottom. Example: scaled height 640 and band 240 px at 240 dpi give an offset of
		// (640-240)/2 = 200, so rows 200 to 439 are kept.
		imageOffset = (int) ((scaledHeight - dpToPx(160f, this))/2f);
		
		// A photo shorter than the band gives a negative value; clamping it to 0 keeps the whole
		// photo uncropped.
		if(imageOffset <= 0){
			imageOffset = 0;
		}

		// croppedBitmap keeps the initial crop so that onTouchEvent can restore it without
		// cropping again.
		croppedBitmap = Bitmap.createBitmap(contactBitmap, 0, imageOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - imageOffset*2);
		contactImage.setImageBitmap(croppedBitmap);
		
		TextView nameView = (TextView) findViewById(R.id.display_name);
		
		phoneNumbers = (ListView) findViewById(R.id.phoneno);
		
		nameView.setText(name);
		
		ActivityPhoneNumberAdapter adapter = new ActivityPhoneNumberAdapter(this, this, phoneList);
        phoneNumbers.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}
	
	/**
	 * Returning true marks the down event as handled in the value that
	 * gestureDetector.onTouchEvent returns.
	 */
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
	protected void onResume() {
		super.onResume();
		ForegroundTracker.onActivityResumed();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// The flag makes the next ACTION_UP in onTouchEvent reset the crop.
		scrolled = true;
		
		int toPixel = (int)dpToPx(5, this);
		
		// distanceY is the previous Y minus the current Y, so it is negative when the finger moves
		// down. Each such event lowers the offset by one step, which widens the band by two steps,
		// one at the top and one at the bottom. Example: offset 200 with a 10 px step (5 dp at 320
		// dpi) reaches 0 after 20 events; any remainder smaller than one step stays cropped.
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
		
		return true;
	}
	
	/**
	 * The activity only receives touches that no child view consumed. Every event still goes to
	 * gestureDetector after the ACTION_UP check.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("Debug", "on Up");
			if (scrolled) {
				scrolled = false;
				
				// Recomputes the starting offset so the next scroll begins from the initial crop
				// that is shown again here.
				imageOffset = (int) ((scaledHeight - dpToPx(160f, this))/2f);
				contactImage.setImageBitmap(croppedBitmap);
			}
		}

		return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Paired with the onActivityResumed call in onResume.
		ForegroundTracker.onUserLeaving();
	}
}
