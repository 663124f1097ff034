/*
 * Shows a simulated incoming-call screen. The caller's name, number, photo, ringtone, vibration,
 * voice clip and call-log choice come from a serialized DataForCall file chosen by an intent extra
 * or, if that cannot be read, from shared preferences. onCreate loads this data, starts ringing
 * and vibrating, and wires the bottom panel so that a touch starting on its left half answers and
 * any other touch ends the call. answerCall stops the alerts, plays the voice clip and starts a
 * per-second timer. endCall stops everything, can log the call, and after delays shows an ad, goes
 * home and starts ActivityFirst.
 */
package us.mireria.fakecallpranker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

public class ActivityFinalCall extends Activity {
	private Context context = this;
	private Handler mHandler = new Handler();
	private TextView name;
	private TextView number;
	/**
	 * Screen width in pixels, replaced in onCreate. It splits the bottom panel into answer and
	 * decline halves and is the target size when downsampling the caller photo.
	 */
	private int width = 1080;
	private ImageView downPanel;
	private ImageView up;
	/**
	 * Set on ACTION_DOWN and read on the next ACTION_UP, so the half where the finger went down
	 * decides the action, not where it is lifted.
	 */
	private boolean leftPanelTouched;
	private ImageView caller;
	private TextView info;
	/**
	 * Elapsed answered time, advanced on the UI thread by the timer loop and read by endCall as
	 * minutes*60+seconds for the logged duration.
	 */
	private int seconds = 0;
	private int minutes = 0;
	private Vibrator vibrator;
	private SharedPreferences prefs;
	private MediaPlayer callPlayer;
	private Interstitial interstitial_Ad;
	private MediaPlayer mMediaPlayer;
	/**
	 * Keeps the answered-call timer thread looping; endCall and onPause clear it.
	 */
	private boolean counter = true;
	private boolean defaultCaller = false;
	/**
	 * Keeps the default-photo animation thread looping; answering, ending and onDestroy clear it.
	 */
	private boolean changeDefaultScreenCalling = true;
	private boolean answered = false;
	private int[] defaultScreens = new int[]{R.drawable.call_zero, R.drawable.call1, R.drawable.call_two, R.drawable.call3};
	/**
	 * Index-aligned with defaultScreens; the same frame is retried from here when the full-size
	 * one throws OutOfMemoryError.
	 */
	private int[] defaultScreensSmaller = new int[]{R.drawable.call_zero_smaller, R.drawable.call1_smaller, R.drawable.call_two_smaller, R.drawable.call3_smaller};
	private int currentDefaultScreen = 0;
	private InterstitialAd mInterstitialAd;
	private DataForCall callObject;
	/**
	 * True only when the call file was read and held a non-null object; from then on callObject
	 * settings win over preferences in onCreate, answerCall and endCall.
	 */
	private boolean gotDataFromObject = false;

	/**
	 * On API 14+, shows the Interstitial if it is loaded and loads its next ad; otherwise it shows
	 * the InterstitialAd if that is loaded and reloads both. Below API 14 only the InterstitialAd
	 * path runs, because onCreate never creates the Interstitial there.
	 */
	private void showAdvertisements() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitial_Ad.isAdLoaded()) {
				interstitial_Ad.showAd();
				interstitial_Ad.loadAd();
			} else {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				// A new request is made whether or not an ad was shown, so a later call may find
				// one ready.
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adRequest);
				interstitial_Ad.loadAd();
			}
		} else {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}
	}

	@Override
	public void onAttachedToWindow() {
		// dismiss keyguard, turn screen on and show when locked
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.finalcall);
		// Preferences file named after the package holds the defaults read below: name, number,
		// photo, voice, sound, vibration and log.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
		// The Interstitial is only created on API 14+, matching the version checks in
		// showAdvertisements.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitial_Ad = new Interstitial(ActivityFinalCall.this,"YOUR_APPNEXT_PLACEMENT_ID");
			interstitial_Ad.loadAd();
		}
		WindowManager windowManager = getWindowManager();
    	// getSize needs API 13; older devices use the deprecated Display.getWidth.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	Point size = new Point();
        	windowManager.getDefaultDisplay().getSize(size);
        	width = size.x;
    	} else {
        	Display display = windowManager.getDefaultDisplay();
       	 	width = display.getWidth();
    	}
		caller = (ImageView)findViewById(R.id.caller);
		name = (TextView)findViewById(R.id.surname);
		info = (TextView)findViewById(R.id.currentstate);
		number = (TextView)findViewById(R.id.phone);
		downPanel = (ImageView)findViewById(R.id.down);
		up = (ImageView)findViewById(R.id.top);
		// Preference values are shown first and replaced if a call file loads; with no stored
		// name, "Private number" appears.
		name.setText(prefs.getString("name", "Private number"));
		number.setText(prefs.getString("number",""));
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			try {
				// The "call" extra picks the private file "Call N"; if the key is absent getInt
				// returns 0, so "Call 0" is tried.
				int callNo = extras.getInt("call");
				FileInputStream fis = openFileInput("Call "+callNo);
				ObjectInputStream inputStream = new ObjectInputStream(fis);
	 			// Any failure to open, read or cast the file falls into the empty catch and leaves
	 			// gotDataFromObject false, so the preference path below runs.
	 			callObject = (DataForCall)inputStream.readObject();
	 			inputStream.close(); 
	 			fis.close();
				if (callObject!=null) {
					name.setText(callObject.getName());
					number.setText(callObject.getPhone());
					// An empty photo URI selects the animated default picture; a photo that fails
					// to decode is ignored, leaving the layout's image.
					if (callObject.getPhotoURI().equals("")) {
						defaultCallerPhoto();
					} else {
						try {
							Uri myUri = Uri.parse(callObject.getPhotoURI());
							Bitmap selected = decodeUri(myUri);
							caller.setImageBitmap(selected);
						} catch (Exception e) {}
					}
					if (callObject.isSound()) {
						playRingtone();
					}
					if (callObject.isVibration()) {
						vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
						// Starts at once, vibrates 300 ms, pauses 300 ms; repeat index 0 loops the
						// whole pattern until stopVibration cancels it.
						long[] pattern = {0, 300, 300};
						vibrator.vibrate(pattern, 0);
					}
					gotDataFromObject = true;
				}
			} catch (Exception e) {
				
			}
		}
		// Preference fallback; sound and vibration default to on when never set.
		if (!gotDataFromObject) {
			if (prefs.getBoolean("sound", true)) {
				playRingtone();
			}
			if (prefs.getBoolean("vibration", true)) {
				vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				long[] pattern = {0, 300, 300};
				vibrator.vibrate(pattern, 0);
			}
			String tmp = prefs.getString("photo","");
			if (tmp.equals("")) {
				defaultCallerPhoto();
				} else {
				Uri myUri = Uri.parse(tmp);
				try {
					Bitmap selected = decodeUri(myUri);
					caller.setImageBitmap(selected);
				} catch (FileNotFoundException e) {}
			}
		}
		// Returning true keeps the ACTION_UP that follows ACTION_DOWN coming to this listener.
		// With width 1080, a press at x=400 is under 540 and answers on release; a press at x=700
		// ends the call.
		downPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					float x = event.getX();
					if (x < width/2 ) {
						leftPanelTouched = true;
					} else {
						leftPanelTouched = false;
					}
				} else if (event.getAction()==MotionEvent.ACTION_UP) {
					if (leftPanelTouched) {
						answerCall();
				} else {
						endCall();
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Copies the ring volume onto the music stream, then loops the default ringtone on the ring
	 * stream, but only if ring volume is nonzero, so a silenced phone stays silent. Errors are
	 * swallowed; mMediaPlayer may already be set, and stopRingtone releases it.
	 */
	private void playRingtone() {
		AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,audio.getStreamVolume(AudioManager.STREAM_RING),AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(this, alert);
			final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {}
	}
			
	private void defaultCallerPhoto() {
		defaultCaller = true;
		// Background loop posts a frame change to the UI thread every 300 ms until the call is
		// answered or ended, or the screen is destroyed.
		new Thread (new Runnable() {
			public void run() {
				while(changeDefaultScreenCalling) {
					try {
						mHandler.post(new Runnable() {
							public void run() {
								if (changeDefaultScreenCalling) {
									try {
										caller.setImageResource(defaultScreens[currentDefaultScreen]);
	       							} catch (OutOfMemoryError e) {
										try {
		       								caller.setImageResource(defaultScreensSmaller[currentDefaultScreen]);
	   									} catch (OutOfMemoryError ee) {
	   									}
									}
									// At the last index the counter is set to -1 so the increment
									// gives 0, cycling 0,1,2,3,0.
									if (currentDefaultScreen==defaultScreens.length - 1) {
										currentDefaultScreen = -1;
									}
									currentDefaultScreen++;
								}
   	    					}
       					});
       					Thread.sleep(300);
						// Once the flag is cleared, the final pass posts the static typical_caller
						// picture over the last animation frame.
						if (!changeDefaultScreenCalling) {
							mHandler.post(new Runnable() {
								public void run() {
									caller.setImageResource(R.drawable.typical_caller);
								}
							});
						}
					} catch (Exception e) {}
				}
			}
		}).start();
	}
	
	private void answerCall() {
		answered = true;
		// Clearing this ends the animation loop, and any already-posted frame runnable skips its
		// update.
		changeDefaultScreenCalling = false;
		stopRingtone();
		stopVibration();
		try {
			downPanel.setImageResource(R.drawable.bottom_answer);
		} catch (OutOfMemoryError e) {
			try {
				downPanel.setImageResource(R.drawable.bottom_answer_smaller);
			} catch (OutOfMemoryError ee) {}
		}
		up.setImageResource(R.drawable.top_answered);
		// Replaces the answer/decline listener so that any release on the panel now ends the call.
		downPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					endCall();
		   		}
				return true;
			}
		});
		String aud;
		// Voice clip comes from the call file when loaded, otherwise from the "voice" preference;
		// empty means silence after answering.
		if (callObject!=null && gotDataFromObject) {
			aud = callObject.getVoiceURI();
		} else {
			aud = prefs.getString("voice","");
		}
		if (!aud.equals("")) {
			callPlayer = new MediaPlayer();
			callPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			Uri voiceUri = Uri.parse(aud);
			try {
				callPlayer.setDataSource(context, voiceUri);
				callPlayer.prepare();
				callPlayer.start();
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
		// Each second a runnable shows the current value, then increments it, so the first display
		// is 00:00. From 00:59 it rolls to seconds 0, minutes 1 and next shows 01:00.
		new Thread (new Runnable() {
			public void run() {
				while(counter) {
					try {
						mHandler.post(new Runnable() {
							public void run() {
								String min,sec;
								if (minutes<10) {
									min = "0" + minutes;
								} else {
									min = ""+minutes;
								}
								if (seconds<10) {
									sec = "0" + seconds;
								} else {
									sec = ""+ seconds;
								}
								info.setText(min+":"+sec);
								seconds++;
								if (seconds==60) {
									seconds = 0;
									minutes++;
								}
	       					}
	       				});
	       				Thread.sleep(1000);
					} catch (Exception e) {}
				}
			}
		}).start();
		// Only the animated default is replaced here; a user photo stays.
		if (defaultCaller) {
			caller.setImageResource(R.drawable.typical_caller);
		}
	}

	private void endCall() {
		stopRingtone();
		stopVibration();
		stopCallSpeech();
		changeDefaultScreenCalling = false;
		// Removing the listener stops further touches from running endCall again.
		downPanel.setOnTouchListener(null);
		downPanel.setImageResource(R.drawable.bottom_ended);
		up.setImageResource(R.drawable.up_ended);
		info.setText("Call ended");
		counter = false;
		// Two seconds after ending, shows an ad if one is loaded, opens the home screen and
		// finishes this activity.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				showAdvertisements();
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				finish();
			}
		}, 2000);
		// Logging choice comes from the call file, else the "log" preference, which defaults to
		// true.
		boolean saveCall;
		if (gotDataFromObject && callObject!=null) {
			saveCall = callObject.isCallLog();
		} else {
			saveCall = prefs.getBoolean("log", true);
		}
		if (saveCall) {
			try {
				if (answered) {
					// Duration in seconds, e.g. 1 min 5 s gives 65. An unanswered call logs 0,
					// since only answerCall's timer advances the counters.
					insertPlaceholderCall(getContentResolver(), number.getText().toString(), (minutes*60+seconds));
				} else {
					insertPlaceholderCallNotAnswered(getContentResolver(), number.getText().toString(), (minutes*60+seconds));
				}
			} catch (Exception e) {}
		}
		// Six seconds after ending, four after going home, ActivityFirst is started.
		mHandler.postDelayed(new Runnable() {
			public void run() {
					startActivity(new Intent(context, ActivityFirst.class));
			}
		}, 6000);
	}
	
	/**
	 * Inserts a new incoming entry into the system call log with the current time, the shown
	 * number and the given duration, cached as "Private number". Without call-log write permission
	 * the insert throws, and endCall's catch swallows it.
	 */
	private static void insertPlaceholderCall(ContentResolver contentResolver, String number, int callTime) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.DATE, System.currentTimeMillis());
		values.put(Calls.DURATION, callTime);
		values.put(Calls.TYPE, Calls.INCOMING_TYPE);
		values.put(Calls.NEW, 1);
		values.put(Calls.CACHED_NAME, "Private number");
		values.put(Calls.CACHED_NUMBER_TYPE, 0);
		values.put(Calls.CACHED_NUMBER_LABEL, "");
		contentResolver.insert(Calls.CONTENT_URI, values);
	}
		
	/**
	 * Same entry as insertPlaceholderCall but typed as a missed call.
	 */
	private static void insertPlaceholderCallNotAnswered(ContentResolver contentResolver, String number, int callTime) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.DATE, System.currentTimeMillis());
		values.put(Calls.DURATION, callTime);
		values.put(Calls.TYPE, Calls.MISSED_TYPE);
		values.put(Calls.NEW, 1);
		values.put(Calls.CACHED_NAME, "Private number");
		values.put(Calls.CACHED_NUMBER_TYPE, 0);
		values.put(Calls.CACHED_NUMBER_LABEL, "");
		contentResolver.insert(Calls.CONTENT_URI, values);
	}

	/**
	 * Nulling after release makes a second call, from endCall and then onPause, skip the player.
	 */
	private void stopRingtone() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {}
		}
	}
	
	private void stopCallSpeech() {
		if (callPlayer != null) {
			try {
				callPlayer.release();
			} catch (Exception e) {}
		}
	}
	
	private void stopVibration() {
		if (vibrator!=null) {
			vibrator.cancel();
		}
	}
	
	/**
	 * Whenever the screen leaves the foreground, including when endCall opens home, the timer loop
	 * stops and all sound and vibration are stopped.
	 */
	@Override
	protected void onPause() {
		counter = false;
		stopRingtone();
		stopVibration();
		stopCallSpeech();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		changeDefaultScreenCalling = false;
		super.onDestroy();
	}

	/**
	 * Reads the image twice: first for bounds only, then decoded with a power-of-two inSampleSize.
	 * The size doubles while both halved dimensions stay at least the screen width. With width
	 * 1080 and a 4000x3000 photo, one halving gives 2000x1500; the next would give 1000 < 1080, so
	 * scale is 2. Throws FileNotFoundException if the URI cannot be opened.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);
	    final int REQUIRED_SIZE = width;
	    int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    int scale = 1;
	    while (true) {
	        if (width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) {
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
