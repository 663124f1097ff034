/*
 * Loads the saved fake calls and lists them newest first. Each call was stored as a serialized
 * DataForCall in a private file named "Call N", for N from the "last" preference down to 1.
 * Tapping a row shows the call's settings, and if its time has not passed, the call can be started
 * again. It starts either at once through ActivityFinalCall or later through an AlarmManager alarm
 * that runs RunFinalService. Two interstitial ad sources are set up in onCreate and shown through
 * showAdvertisements on taps and dialog buttons. If no file can be read, a dialog sends the user
 * to ActivityCustomizingCall.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.google.android.gms.ads.AdRequest;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivitySaved extends Activity{
	
	private ListView listView;
	private SharedPreferences prefs;
	/**
	 * Filled together with callsNumbers, so the same index in both lists refers to one call. For
	 * example, with "last" = 3 and "Call 2" unreadable, calls holds calls 3 and 1 and callsNumbers
	 * holds [3, 1].
	 */
	private List<DataForCall> calls = new ArrayList<DataForCall>();
	/**
	 * Holds the activity itself for the dialog builders and PendingIntent calls inside anonymous
	 * listeners, where "this" would be the listener.
	 */
	private Context context = this;
	private List<Integer> callsNumbers = new ArrayList<Integer>();
	
	//ads
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
	private Interstitial interstitial_Ad;
	
	/**
	 * On API 14 and up, shows the second network's interstitial if it is ready and reloads it.
	 * Otherwise it shows the Google interstitial if that one is loaded and requests fresh ads from
	 * both. Below API 14 only the Google interstitial is used.
	 */
	private void showAdvertisements(){
		// interstitial_Ad is created only under this same API check in onCreate, so older devices
		// never reach it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitial_Ad.isAdLoaded()){
				interstitial_Ad.showAd();
				interstitial_Ad.loadAd();
			}
			else{
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
		    	} 
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adRequest);
				interstitial_Ad.loadAd();
			}
		}
		else{
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
	    	} 
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.activity_savedcalls);
		
		//ads
		mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 interstitial_Ad = new Interstitial(this, "00000000-0000-0000-0000-000000000000");
			 interstitial_Ad.loadAd();
			 // When the second network reports an error, falls back to the Google interstitial and
			 // requests another ad from it.
			 interstitial_Ad.setOnAdErrorCallback(new OnAdError(){
				@Override
				public void adError(String error) {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
			    	} 
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
				}
			});
		}
		
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		// "last" is the highest call number to look for; 0 or a missing key gives an empty list
		// and the "No saved calls" dialog.
		int currentCallNo = prefs.getInt("last", 0);
		DataForCall tmp;

		// Counting down from the highest number puts the newest call at list position 0.
		for (int i = currentCallNo; i>0; i--){
			tmp = null;
			try{
				FileInputStream fis = openFileInput("Call "+i);
				ObjectInputStream is = new ObjectInputStream(fis);
				tmp = (DataForCall) is.readObject();
				is.close();
				fis.close();
			}
			catch(Exception e){}
			if (tmp != null){
				calls.add(tmp);
				callsNumbers.add(i);
			}
		}
		
		if (calls.size()>0){
			listView = (ListView)findViewById(R.id.mobile_list);
			ListAdapter customAdapter = new ListAdapter(this, R.layout.row_call, calls);
	
			listView.setAdapter(customAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					showAdvertisements();
					// The row position indexes both parallel lists; the stored file number is what
					// the replay intents carry under "call".
					final int currentCallNo = callsNumbers.get(position);
					final DataForCall selectedCall = calls.get(position);
					String hasPhoto = "-";
					// An empty URI string means nothing was chosen; the dialog only reports
					// whether a photo or voice is set, not which one.
					if (!selectedCall.getPhotoURI().equals("")) hasPhoto = "selected";
					String hasVoice = "-";
					if (!selectedCall.getVoiceURI().equals("")) hasVoice = "selected";
					String hasSound = "Yes";
					if (!selectedCall.isSound()) hasSound = "No";
					String hasVibration = "Yes";
					if (!selectedCall.isVibration()) hasVibration = "No";
					String callLog = "Yes";
					if (!selectedCall.isCallLog()) callLog = "No";
					
					String timeDelay; 
					boolean canRepeat = true;
					// Values below 601 are a delay in seconds and are shown as e.g. "30 sec.";
					// larger values are read as an absolute time in epoch milliseconds and shown
					// as a date.
					if (selectedCall.getTime()<601) timeDelay = selectedCall.getTime()+" sec.";
					else{
						Calendar cal = Calendar.getInstance();
				        cal.setTimeInMillis(selectedCall.getTime());
				        Date d = cal.getTime();
				        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				        timeDelay = format.format(d);
				        // An absolute time already in the past cannot be replayed, so only the
				        // read-only "DETAILS" dialog is offered.
				        if (selectedCall.getTime()<System.currentTimeMillis()) canRepeat = false;
					}
					
					if (canRepeat){	
						new AlertDialog.Builder(context)
					    .setTitle("CALL DETAILS")
					    .setMessage("Name: "+selectedCall.getName()+"\n"+
					    		"Number: "+selectedCall.getPhone()+"\n"+
					    		"Photo: "+hasPhoto+"\n"+
					    		"Voice: "+hasVoice+"\n"+
					    		"Sound: "+hasSound+"\n"+
					    		"Vibration: "+hasVibration+"\n"+
					    		"Save log: "+callLog+"\n"+
					    		"Time delay: "+timeDelay)
					    .setPositiveButton("CALL AGAIN", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
								long timing = selectedCall.getTime();
								if (timing==0){ //if it's instant call
									Intent i = new Intent(getApplicationContext(),ActivityFinalCall.class);
									i.putExtra("call", currentCallNo);
									startActivity(i);
								}
								else if (timing<601){ //if timer is up to 10 minutes (10*60+1=601 sec) (on homescreen)
									// The user is sent to the home screen before the alarm is set,
									// so the delayed call arrives from outside the app.
									Intent startMain = new Intent(Intent.ACTION_MAIN);
								    startMain.addCategory(Intent.CATEGORY_HOME);
								    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    startActivity(startMain);
									Intent i = new Intent(getApplicationContext(), RunFinalService.class);
									i.putExtra("call", currentCallNo);

									// The call number is the request code, so each saved call gets
									// its own PendingIntent; scheduling the same call again
									// replaces its earlier alarm.
									PendingIntent pendingIntent = PendingIntent.getService(context,
											currentCallNo, i, 0);
									AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
									Calendar calendar = Calendar.getInstance();
									calendar.setTimeInMillis(System.currentTimeMillis());
									// The delay counts from now; e.g. timing 90 sets the alarm 90
									// seconds after the button press.
									calendar.add(Calendar.SECOND, (int) timing);
									alarmmanager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
								}
								else{
									Intent startMain = new Intent(Intent.ACTION_MAIN);
								    startMain.addCategory(Intent.CATEGORY_HOME);
								    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    startActivity(startMain);
									Intent i = new Intent(getApplicationContext(), RunFinalService.class);
									i.putExtra("call", currentCallNo);

									PendingIntent pendingIntent = PendingIntent.getService(context,
											currentCallNo, i, 0);
									AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
									// Here timing is already an epoch-millisecond time, so it is
									// passed to the alarm unchanged.
									alarmmanager.set(AlarmManager.RTC_WAKEUP, timing, pendingIntent);
								}
					        }
					     })
					    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
								showAdvertisements();
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();	
					}
					else{
						new AlertDialog.Builder(context)
					    .setTitle("DETAILS")
					    .setMessage("Name: "+selectedCall.getName()+"\n"+
					    		"Number: "+selectedCall.getPhone()+"\n"+
					    		"Photo: "+hasPhoto+"\n"+
					    		"Voice: "+hasVoice+"\n"+
					    		"Sound: "+hasSound+"\n"+
					    		"Vibration: "+hasVibration+"\n"+
					    		"Save log: "+callLog+"\n"+
					    		"Time delay: "+timeDelay)
					    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
								showAdvertisements();
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();	
					}
				}
			});
		}
		else{
			// Reached when no "Call N" file could be read; confirming opens the screen for
			// creating a call.
			new AlertDialog.Builder(context)
		    .setTitle("No saved calls")
		    .setMessage("Please make at least one fake call")
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
					showAdvertisements();
					startActivity(new Intent(getApplicationContext(),ActivityCustomizingCall.class));
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();	
		}
	}	
	
	/**
	 * Fills each row_call row with the call's name and phone number, showing "Private number" when
	 * the name is blank.
	 */
	class ListAdapter extends ArrayAdapter<DataForCall> {
		
		private List<DataForCall> calls = null;

		public ListAdapter(final Context context, final int textViewResourceId, final List<DataForCall> items) {
			super(context, textViewResourceId, items);
			this.calls = items;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View v = convertView;
			// Inflates a new row only when there is no recycled view to reuse.
			if (v == null) {
				final LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.row_call, null);
			}
			DataForCall p = getItem(position);
			if (p != null) {
				final TextView tt1 = (TextView) v.findViewById(R.id.name);
				final TextView tt2 = (TextView) v.findViewById(R.id.number);

				if (tt1 != null) {
					String tmp = calls.get(position).getName();
					// Null, empty or whitespace-only names all fall back to the same label.
					if (tmp==null || tmp.equals("") || tmp.trim().length() == 0) 
						tmp = "Private number";
					tt1.setText(tmp);
				}

				if (tt2 != null) {
					tt2.setText(calls.get(position).getPhone());
				}
			}
			return v;
		}
	}
}
