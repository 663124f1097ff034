/*
 * Robolectric tests for the alarm's service and the fake call screen. ring serializes a
 * DataForCall into "Call n", registers the ringtone and voice.3gp as one-second media, records
 * every MediaPlayer in creation order (the ringtone first, the voice second), and opens
 * ActivityFinalCall with the call number as the "call" extra. touch taps the lower panel: the
 * tests use x=10 to answer a ringing call and x=300 to decline or end one. Call log rows are read
 * back from the content resolver's recorded inserts.
 */
package us.mireria.fakecallpranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Jobs 8 and 9: the alarm's service and the fake call screen. */
@RunWith(RobolectricTestRunner.class)
public class FinalCallTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener, so index 0 is the first player the screen makes.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** Saves the call as "Call n" and opens it, with the ringtone and voice.3gp playable. */
	private Activity ring(int n, DataForCall call) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("Call " + n, Context.MODE_PRIVATE));
		out.writeObject(call);
		out.close();
		// Without registered media the shadow player cannot prepare these sources; 1000 is the
		// length in milliseconds and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("voice.3gp")), new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Activity a = Robolectric.buildActivity(ActivityFinalCall.class, new Intent().putExtra("call", n)).setup().visible().get();
		// Idling runs the work the screen posts on start, such as starting the ringtone.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private void touch(Activity a, float x) {
		View panel = a.findViewById(R.id.down);
		// Both down and up are sent at the same point, so the panel sees a tap at x and a fixed y
		// of 5.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		// Idling runs anything the tap posted before the test checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private List<ContentValues> callLog() {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements()) {
			// Every insert must target the call log, so a write anywhere else fails here.
			assertEquals(Calls.CONTENT_URI, s.getUri());
			rows.add(s.getContentValues());
		}
		return rows;
	}

	@Test
	public void scheduledCallWakesScreenAndStartsCallInNewTask() {
		Intent alarm = new Intent(app, RunFinalService.class).putExtra("call", 4);
		// startCommand passes flags 0 and start id 1, as a real start by the alarm would.
		RunFinalService service = Robolectric.buildService(RunFinalService.class, alarm).create().startCommand(0, 1).get();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityFinalCall.class.getName(), call.getComponent().getClassName());
		assertEquals(4, call.getIntExtra("call", 0));
		// An activity started from a service's context needs FLAG_ACTIVITY_NEW_TASK, so the test
		// checks the flag is set.
		assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock was acquired once and then released, so it wakes the screen without
		// staying held.
		assertTrue(shadowOf(lock).getTimesHeld() == 1 && !lock.isHeld());
		// The service stops itself after its single job.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void answeredCallCountsPlaysVoiceAndLogsIncomingThenGoesHome() throws Exception {
		// No photo is given, so the caller picture must be one of the four built-in drawables
		// listed below.
		Activity a = ring(2, new DataForCall("Anna", "555", "", "voice.3gp", true, true, true, 0));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals("Anna", text(a, R.id.surname));
		assertEquals("555", text(a, R.id.phone));
		assertTrue(Arrays.asList(R.drawable.call_zero, R.drawable.call1, R.drawable.call_two, R.drawable.call3).contains(image(a, R.id.caller)));
		// The first player is the ringtone, and it loops until the call is answered or declined.
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
		assertTrue(shadowOf(vibrator).isVibrating());

		// Answering changes both panels and the caller image, stops vibration and starts the voice
		// in a second player.
		touch(a, 10);
		assertEquals(R.drawable.bottom_answer, image(a, R.id.down));
		assertEquals(R.drawable.top_answered, image(a, R.id.top));
		assertEquals(R.drawable.typical_caller, image(a, R.id.caller));
		assertTrue(!shadowOf(vibrator).isVibrating() && players.get(1).isPlaying());
		// The call counter follows the wall clock, so the loop sleeps in 10 ms steps and idles the
		// looper until it reads "00:01" or 5 seconds pass.
		for (long end = System.currentTimeMillis() + 5000; !"00:01".equals(text(a, R.id.currentstate)) && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:01", text(a, R.id.currentstate));

		touch(a, 300);
		assertEquals("Call ended", text(a, R.id.currentstate));
		assertEquals(R.drawable.bottom_ended, image(a, R.id.down));
		assertEquals(R.drawable.up_ended, image(a, R.id.top));
		ContentValues row = callLog().get(0);
		assertEquals("555", row.getAsString(Calls.NUMBER));
		// Type 1 is Calls.INCOMING_TYPE; the duration of 2 is the logged length of the answered
		// call, in seconds.
		assertEquals(1, (int) row.getAsInteger(Calls.TYPE));
		assertEquals(2, (int) row.getAsInteger(Calls.DURATION));
		// Two seconds after the call ends the screen finishes and goes home; four seconds later it
		// starts ActivityFirst.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(ActivityFirst.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declinedCallLogsMissedCallUnlessLogIsOff() throws Exception {
		Uri photo = CallerDetailsTest.imageFile("bob.png", 1000, 800);
		Activity a = ring(1, new DataForCall("Bob", "777", photo.toString(), "", false, false, true, 0));
		// Sound is off, so no player is ever made.
		assertEquals(0, players.size());
		// A 1000-pixel-wide photo is shown 500 wide, so the caller photo is scaled down.
		assertEquals(500, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.caller)).getDrawable()).getBitmap().getWidth());
		touch(a, 300);
		assertEquals("Call ended", text(a, R.id.currentstate));
		ContentValues row = callLog().get(0);
		// A declined call is logged as type 3, Calls.MISSED_TYPE, with duration 0.
		assertEquals(3, (int) row.getAsInteger(Calls.TYPE));
		assertEquals(0, (int) row.getAsInteger(Calls.DURATION));

		// With the call-log flag, the third one, turned off, answering writes nothing, so the
		// count stays at the one row from before.
		touch(ring(2, new DataForCall("Bob", "777", "", "", false, false, false, 0)), 10);
		assertEquals(1, callLog().size());
	}

	@Test
	public void missingCallFileFallsBackToPreferences() throws Exception {
		// No "Call 9" file exists, so the screen must fall back to these preference values.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("name", "Carl").putString("number", "999")
				.putBoolean("sound", false).putBoolean("vibration", false).commit();
		Activity a = Robolectric.buildActivity(ActivityFinalCall.class, new Intent().putExtra("call", 9)).setup().get();
		assertEquals("Carl", text(a, R.id.surname));
		assertEquals("999", text(a, R.id.phone));
		// Three taps in a row still give only one log row.
		touch(a, 10);
		touch(a, 10);
		touch(a, 10);
		assertEquals(1, callLog().size());

		// Opened with no call extra and destroyed at once; after a second of wall time the delayed
		// work must run without failing, and the caller image then reads typical_caller.
		Activity b = Robolectric.buildActivity(ActivityFinalCall.class).setup().destroy().get();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.typical_caller, image(b, R.id.caller));
	}
}
