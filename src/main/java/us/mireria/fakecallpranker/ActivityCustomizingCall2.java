/*
 * Runs the second step of fake call setup: the user picks a delay and whether the call vibrates,
 * rings and is logged. The save button turns everything stored in the package's SharedPreferences,
 * including the caller data from ActivityCustomizingCall, into a DataForCall object. That object
 * is serialized to a private file named "Call N", where N comes from an incrementing "last"
 * counter and is passed on as the "call" extra. A zero delay starts ActivityFinalCall at once; any
 * other delay sets an AlarmManager alarm for RunFinalService and sends the user to the home
 * screen. The "time" preference holds either seconds or, after a custom pick, absolute epoch
 * milliseconds.
 */
package us.mireria.fakecallpranker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vungle.publisher.VunglePub;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityCustomizingCall2 extends Activity {

	private CheckBox vibrate,sound,log;
	/**
	 * Spinner labels; the item listener maps them to seconds by position, so their order must
	 * match it.
	 */
	private ArrayList<String> times=new ArrayList<String>();
	private ImageView save;
	private SharedPreferences prefs;
	private Spinner time;
	private InterstitialAd mInterstitialAd;
	private Interstitial interstitial_Ad;
	private Context c=this;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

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
	/**
	 * Same menu handling as the first screen: a help dialog whose OK button shows an ad, and the
	 * store page, with an ad instead if it cannot be opened.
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
		 * Same ad rotation as in ActivityCustomizingCall: Appnext first on API 14 and above, then
		 * Vungle, then AdMob. AdMob is the only source below API 14, since interstitial_Ad is
		 * created only on those levels.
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
		/**
		 * Initialized with the other fields when the activity is constructed, so it is ready in
		 * onPause, onResume and showAds even though it is declared after them.
		 */
		final VunglePub vunglePub = VunglePub.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.customcall2);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    interstitial_Ad = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
		      	  interstitial_Ad.loadAd();
		      	  interstitial_Ad.setOnAdErrorCallback(new OnAdError(){
						@Override
						public void adError(String error) {
					    	if (mInterstitialAd.isLoaded()) {
							    	mInterstitialAd.show();
							  	}
							AdRequest	  adRequest = new AdRequest.Builder().build();
							mInterstitialAd.loadAd(adRequest);
						}});
	    	}
	    save=(ImageView)findViewById(R.id.imageView1);
		vibrate=(CheckBox)findViewById(R.id.vibrations);
		sound=(CheckBox)findViewById(R.id.ringtone);
		log=(CheckBox)findViewById(R.id.save);
		time=(Spinner)findViewById(R.id.spinner1);
		prefs=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Reset the delay to immediate so a value from an earlier setup is not reused if no item
		// writes it.
		prefs.edit().putLong("time", 0).commit();
		times.add("Immediately");
		times.add("10 seconds");
		times.add("30 seconds");
		times.add("1 minute");
		times.add("5 minutes");
		times.add("10 minutes");
		times.add("Custom");
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.spinner,times);
		time.setAdapter(adapter);
		time.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				Editor e=prefs.edit();
				if(position==0)e.putLong("time", 0);
				else if(position==1)e.putLong("time", 10);
				else if(position==2)e.putLong("time", 30);
				else if(position==3)e.putLong("time", 60);
				else if(position==4)e.putLong("time", 300);
				else if(position==5)e.putLong("time", 600);
				else if(position==6)selectCustomTime();
				e.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		save.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Checkbox values are committed first because the DataForCall snapshot below reads
				// them back from the preferences. Its defaults, such as the name "Private number",
				// apply only to keys that were never written.
				Editor e=prefs.edit();
				e.putBoolean("vibration",vibrate.isChecked());
				e.putBoolean("sound",sound.isChecked());
				e.putBoolean("log",log.isChecked());
				e.commit();
				DataForCall model=new DataForCall(prefs.getString("name","Private number"),prefs.getString("number",""),prefs.getString("photo", ""),prefs.getString("voice",""),prefs.getBoolean("sound",true),prefs.getBoolean("vibration",true),prefs.getBoolean("log",true),prefs.getLong("time",0));
				// Each saved call gets the next number: with "last" at 3, the call becomes 4, is
				// written to file "Call 4" and carries 4 as its extra.
				int i=prefs.getInt("last", 0)+1;
				prefs.edit().putInt("last", i).commit();
				try{
					FileOutputStream fos=c.openFileOutput("Call "+i,Context.MODE_PRIVATE);
					ObjectOutputStream os=new ObjectOutputStream(fos);
					os.writeObject(model);
					os.close();
					fos.close();
				}catch(Exception ex){}
				long timing=prefs.getLong("time",0);
				if (timing==0){
					Intent mIntent = new Intent(getApplicationContext(), ActivityFinalCall.class);
					mIntent.putExtra("call", i);
					startActivity(mIntent);
				}else if(timing<601){
					Intent intent = new Intent(getApplicationContext(), RunFinalService.class);
					intent.putExtra("call", i);
					// The call number is also the PendingIntent request code, so alarms for
					// different calls stay distinct instead of replacing one another.
					final PendingIntent pendingIntent = PendingIntent.getService(c, i, intent,0);
					final AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.add(Calendar.SECOND,(int)timing);
					alarmmanager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), pendingIntent);
					// Going to the home screen leaves the app in the background until the alarm
					// fires.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain); // Launch the HOME / Launcher screen
				}else{
					Intent intent = new Intent(getApplicationContext(), RunFinalService.class);
					intent.putExtra("call", i);
					final PendingIntent pendingIntent = PendingIntent.getService(c, i, intent,0);
					final AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alarmmanager.set(AlarmManager.RTC_WAKEUP,timing, pendingIntent);
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain); // Launch the HOME / Launcher screen
				}
	}});
}
	/**
	 * Shows an ad and a dialog with date and time pickers; the time picker follows the system
	 * 12/24-hour setting. If the dialog is closed without a valid OK, "time" keeps its previous
	 * value.
	 */
	private void selectCustomTime(){
		showAds();
		View inflater = View.inflate(c, R.layout.set_time,null);
		final AlertDialog alertDialog= new AlertDialog.Builder(c).create();
		final DatePicker datePicker=(DatePicker) inflater.findViewById(R.id.date);
		final TimePicker timePicker=(TimePicker) inflater.findViewById(R.id.time);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		inflater.findViewById(R.id.ok).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Seconds and milliseconds are zero, and the default time zone is used. DatePicker
				// months are zero-based like Calendar's, so they pass straight through.
				Calendar cal = new GregorianCalendar(datePicker.getYear(),datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(),timePicker.getCurrentMinute());
				long milis=cal.getTimeInMillis();  
				// A past moment shows a warning and keeps the picker dialog open so the user can
				// choose again.
				if(milis<System.currentTimeMillis()){
					AlertDialog.Builder builder = new AlertDialog.Builder(c);
				    builder.setTitle("Past time").setMessage("Please select time in the future").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				    public void onClick(DialogInterface dialog, int which) {
						showAds();
				    }
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}else{
					// Stored as epoch milliseconds, far above 600, which is how the save handler
					// tells it apart from a delay in seconds.
					prefs.edit().putLong("time", milis).commit();
					alertDialog.dismiss();
				}
			}});
		alertDialog.setView(inflater);
		alertDialog.show();
	}
}
