/*
 * Runs the first step of setting up a fake incoming call. The user types or picks a caller name
 * and number and can pick a photo. On the next button these are written to the SharedPreferences
 * file named after the package, and then ActivityCustomizingCall2 is started. onCreate resets the
 * "photo" and "voice" keys so each setup starts without a leftover choice. The contact and image
 * pickers return through onActivityResult under request codes 9 and 8, which fill the text fields
 * and imageUri. Many user actions also call showAds, which picks among three interstitial sources
 * depending on API level and on what has loaded.
 */
package us.mireria.fakecallpranker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vungle.publisher.VunglePub;

import java.io.FileNotFoundException;

public class ActivityCustomizingCall extends Activity {
	/**
	 * Content URI of the picked caller image; null means the built-in default picture. It only
	 * becomes the "photo" preference when next is pressed.
	 */
	private Uri imageUri = null;
	/**
	 * Shared Vungle publisher instance; onPause and onResume forward the activity lifecycle to it
	 * so its ads track this screen.
	 */
	final VunglePub vunglePub = VunglePub.getInstance();
	private Interstitial interstitial_Ad;
	private InterstitialAd mInterstitialAd;
	@Override
	protected void onPause() {
	    super.onPause();
	    vunglePub.onPause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    vunglePub.onResume();
	}
	private SharedPreferences prefs;
	private ImageView phonebook,photo,voice,next;
	private EditText name,number;
	private CheckBox private_number,default_photo;
	Context c=this;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The first item shows a help dialog whose OK button triggers an ad. The second opens this
	 * app's store page through a market: URI, and shows an ad instead if starting that intent
	 * throws, for example when no app handles the URI. Both return true; other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b=true;
		int id = item.getItemId();
		if (id == R.id.action_settings) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(c);
		    builder.setTitle("How to use").setMessage("This app allows you to pretend that someone is calling to you. You can choose caller data and time of the call.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				showAds();
		    }
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}else if (id == R.id.action_settings2) {
			try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		}catch(Exception e){
			showAds();
		}
		}else b=super.onOptionsItemSelected(item);
		return b;
	}
	/**
	 * On API 14 and above the Appnext interstitial is preferred: if it has loaded it is shown and
	 * a new one is requested. Otherwise Vungle is played if playable, else AdMob is used, and
	 * Appnext is asked to load again for next time. Below API 14 only AdMob is used, since
	 * interstitial_Ad is created only on those levels in onCreate.
	 */
	private void showAds(){
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(interstitial_Ad.isAdLoaded()){
				interstitial_Ad.showAd();
	    		interstitial_Ad.loadAd();
	    	}else{
				if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
					if (vunglePub.isAdPlayable()) {
						vunglePub.playAd();
					}else{
		    			// AdMob is shown only if it has already loaded, but a fresh request is
		    			// made either way so a later call has one ready.
		    			if (mInterstitialAd.isLoaded()) {
		    				mInterstitialAd.show();
		    		  	}
		    		  	  AdRequest adRequest = new AdRequest.Builder().build();	
		    			  mInterstitialAd.loadAd(adRequest);
				    };	
			    }else{
			    		if (mInterstitialAd.isLoaded()) {
			    				mInterstitialAd.show();
			    		  	}
			    		  	  AdRequest adRequest = new AdRequest.Builder().build();	
			    			  mInterstitialAd.loadAd(adRequest);
			    };
			    interstitial_Ad.loadAd();
			}
		}else{
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
		  	}
		  	  AdRequest adRequest = new AdRequest.Builder().build();	
			  mInterstitialAd.loadAd(adRequest);
		}
	}
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.customcall);

		// The AdMob request starts here, before the rate-dialog branch below, because that branch
		// may already call showAds.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	interstitial_Ad = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
		      	  interstitial_Ad.loadAd();
		      	  // If Appnext fails to load, fall back to the AdMob interstitial right away.
		      	  interstitial_Ad.setOnAdErrorCallback(new OnAdError(){
						@Override
						public void adError(String error) {
							if (mInterstitialAd.isLoaded()) {
								mInterstitialAd.show();
						  	}
						  	  AdRequest adRequest = new AdRequest.Builder().build();	
							  mInterstitialAd.loadAd(adRequest);
						}});
	    } 
	    prefs=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	    // The very first launch only clears the "first" flag. Later launches show RateDialog
	    // unless "rated" or "nevershowrate" is set, in which case an ad is shown instead;
	    // exceptions from the dialog are ignored.
	    if(prefs.getBoolean("first", true)){
	      	prefs.edit().putBoolean("first", false).commit();
	      }else{
	      	if(!prefs.getBoolean("nevershowrate", false) && !prefs.getBoolean("rated", false))try{
	    		RateDialog alert=new RateDialog();							      	
	    		alert.showDialog(this);
	    	}catch(Exception ex){
	    		
	    	}else{
	    		showAds();
	    	}
	      }
	    // Clear the photo and voice choices from any earlier setup; "name" and "number" are always
	    // overwritten when next is pressed.
	    prefs.edit().putString("photo", "").commit();
    	prefs.edit().putString("voice", "").commit();
    	name=(EditText)findViewById(R.id.editText1);
    	number=(EditText)findViewById(R.id.editText2);
    	phonebook=(ImageView)findViewById(R.id.imageView1);
    	photo=(ImageView)findViewById(R.id.imageView2);
    	voice=(ImageView)findViewById(R.id.imageView3);
    	next=(ImageView)findViewById(R.id.imageView4);
    	private_number=(CheckBox)findViewById(R.id.checkBox1);
    	default_photo=(CheckBox)findViewById(R.id.checkBox2);
    	// Checking default photo drops imageUri and restores the built-in picture. Unchecking it
    	// only shows an ad, because a real photo is chosen through the photo picker.
    	default_photo.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					imageUri=null;
					photo.setImageResource(R.drawable.callermini);
				}else{
					showAds();	
				}
			}
    	});
    	// A private caller gets the fixed name "Private number" and an empty number, with both
    	// fields and the contact picker disabled. Unchecking re-enables them but leaves their text
    	// as it was.
    	private_number.setOnCheckedChangeListener(new OnCheckedChangeListener() {
  		    @Override
  		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  		        if(isChecked){
  		        	name.setText("Private number");
  		        	number.setText("");
  		        	name.setEnabled(false);
  		        	number.setEnabled(false);
  		        	phonebook.setEnabled(false);
  		        	number.setHint("");
  		        }else{
  		        	name.setEnabled(true);
  		        	number.setEnabled(true);
  		        	phonebook.setEnabled(true);
  		        	number.setHint("123456789");
  		        	}
  		    }
  		});
    	// Request code 9 marks the contact pick in onActivityResult; if starting the picker
    	// throws, an ad is shown instead.
    	phonebook.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{					
			        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 

			        startActivityForResult(pickContactIntent, 9);
		 }catch(Exception ex){
			 showAds();
		 	}
			}
    	});
    	// Request code 8 marks the image pick in onActivityResult.
    	photo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		            photoPickerIntent.setType("image/*");
		            startActivityForResult(photoPickerIntent, 8);
			}});
    	voice.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ActivityVoice.class));
			}
    	});
    	// Writes name, number and the photo URI string to the shared preferences; the photo is an
    	// empty string when no image was picked. ActivityCustomizingCall2 reads these keys back
    	// when it builds the call.
    	next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Editor e=prefs.edit();
				String tmp=name.getText().toString();
				e.putString("name", tmp);
				tmp=number.getText().toString();
				e.putString("number", tmp);
				if(imageUri!=null){
					e.putString("photo", imageUri.toString()).commit();
		        }else{
		        	e.putString("photo", "").commit();
		        }
				e.commit();	
				startActivity(new Intent(getApplicationContext(), ActivityCustomizingCall2.class));
			}
    	});
    }
	/**
	 * Any exception, including a cancelled pick with null data or a missing column, is swallowed,
	 * so the fields simply stay as they were.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        try{
      if (reqCode ==9) {
              if (resultCode == Activity.RESULT_OK) {
              Uri contactData = data.getData();
                Cursor c =  managedQuery(contactData, null, null, null, null);
                String num="",nam="";
              if (c.moveToFirst()) {

                // The contact's _ID links it to its rows in the phone table; HAS_PHONE_NUMBER is
                // the string "1" when such rows exist.
                String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                if (hasPhone.equalsIgnoreCase("1")) {
                        // Only the first phone row is used; column "data1" of that table holds the
                        // number.
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + id, null,null);
                        phones.moveToFirst();
                    num = phones.getString(phones.getColumnIndex("data1"));
                    phones.close();
                }
                nam=c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
              // Empty results leave the existing text untouched, so a contact without a phone
              // keeps the typed number.
              if(!num.equals(""))number.setText(num);
              if(!nam.equals(""))name.setText(nam);
              showAds();
            }
      }else if (reqCode ==8) {
          if (resultCode == Activity.RESULT_OK) {       
	          if( data != null ){
	                imageUri = data.getData();
	                photo.setImageBitmap(decodeUri(imageUri));
    				// Unchecking default photo fires its listener only if the box was checked, and
    				// that listener then shows an ad.
    				default_photo.setChecked(false);
	                }
          }
      }
    }catch(Exception ex){
    			
    }
  }
	/**
	 * Reads the image bounds first, then decodes with the largest power-of-two sample size that
	 * keeps both halved sides at least 500 pixels. For a 2000x1500 image, one halving gives
	 * 1000x750; another would give a height of 375, below 500, so the scale is 2 and the bitmap is
	 * about 1000x750. An image with a side under 1000 pixels decodes at full size.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This pass fills outWidth and outHeight without allocating pixels; it consumes the
		// stream, so the real decode opens a new one.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);
		final int REQUIRED_SIZE = 500;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
	}	
}
