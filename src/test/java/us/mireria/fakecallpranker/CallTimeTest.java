/*
 * Robolectric tests for the second setup screen. Each test picks a time spinner entry through
 * open, clicks imageView1 to save or start the call, and then reads what that wrote: the
 * serialized DataForCall in the private file "Call n", the package-named shared preferences, the
 * next AlarmManager alarm and the next started activity. The "last" preference holds the newest
 * call number, so a save becomes "Call last+1", or "Call 1" when it is absent. The spinner entries
 * the tests use are 0 for at once, 1 for 10 s, 2 for 30 s, 5 for 600 s and 6 for a custom date and
 * time.
 */
package us.mireria.fakecallpranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: ring options and the time of the call. */
@RunWith(RobolectricTestRunner.class)
public class CallTimeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screens read and write this file, named after the package, so seeding it here is how a
	 * test feeds them a caller.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

	/** Opens the second setup screen with that entry of the time spinner chosen. */
	static ActivityCustomizingCall2 open(int timeChoice) {
		// visible() attaches the window, so the later performClick and dialog lookups act on views
		// that are really shown.
		ActivityCustomizingCall2 a = Robolectric.buildActivity(ActivityCustomizingCall2.class).setup().visible().get();
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(timeChoice);
		// The spinner's selection callback is posted to the main looper, so idling runs it before
		// the test goes on; for entry 6 this is what opens the custom time dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Returns null when nothing is scheduled, which the immediate-call test relies on.
	 */
	private ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	/** Sets the custom dialog to the time of when, to the minute, and confirms it. */
	private void confirm(AlertDialog custom, Calendar when) {
		((DatePicker) custom.findViewById(R.id.date)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		// The picker takes only hours and minutes, so the chosen time always has zero seconds,
		// which the last test copies when it compares.
		TimePicker time = custom.findViewById(R.id.time);
		time.setHour(when.get(Calendar.HOUR_OF_DAY));
		time.setMinute(when.get(Calendar.MINUTE));
		custom.findViewById(R.id.ok).performClick();
	}

	@Test
	public void thirtySecondsSavesCallAndSetsAlarmForRunFinalService() throws Exception {
		// These values are what the screen copies into the saved DataForCall.
		prefs.edit().putString("name", "Anna").putString("number", "555").putString("voice", "v.3gp").commit();
		ActivityCustomizingCall2 a = open(2);
		((CheckBox) a.findViewById(R.id.vibrations)).setChecked(false);
		// Taken before the click, so the trigger time can be bounded from both sides.
		long before = System.currentTimeMillis();
		a.findViewById(R.id.imageView1).performClick();

		// With no "last" preference the first save is named "Call 1".
		ObjectInputStream in = new ObjectInputStream(app.openFileInput("Call 1"));
		DataForCall saved = (DataForCall) in.readObject();
		in.close();
		assertEquals("Anna", saved.getName());
		assertEquals("555", saved.getPhone());
		assertEquals("v.3gp", saved.getVoiceURI());
		// Entry 2 is stored as 30, counted in seconds.
		assertEquals(30, saved.getTime());
		// Sound and call log stay on by default, while vibration follows the box unchecked above.
		assertTrue(saved.isSound() && saved.isCallLog() && !saved.isVibration());
		ScheduledAlarm alarm = alarm();
		// For example, if before is 1000 ms, the trigger must lie from 31000 ms up to the current
		// time plus 30000 ms.
		assertTrue(alarm.getTriggerAtMs() >= before + 30000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30000);
		// The alarm's PendingIntent must start RunFinalService and carry the call number, so the
		// service can load "Call 1".
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RunFinalService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, service.getIntExtra("call", 0));
		// After scheduling, the screen hands the user to the home screen.
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void twoScheduledCallsKeepTheirOwnAlarms() {
		open(5).findViewById(R.id.imageView1).performClick();
		open(1).findViewById(R.id.imageView1).performClick();
		long now = System.currentTimeMillis();
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Both alarms remain, so the second save does not replace the first one.
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			int call = shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0);
			// Call 1 came from entry 5 and must fire in 600 s, and call 2 from entry 1 in 10 s; -1
			// fails any other number. Rounding to whole seconds absorbs the milliseconds between
			// the clicks and now.
			assertEquals(call == 1 ? 600 : call == 2 ? 10 : -1, Math.round((alarm.getTriggerAtMs() - now) / 1000.0));
		}
	}

	@Test
	public void immediatelyOpensTheCallWithItsNumber() {
		// With "last" at 4 the new call must be number 5.
		prefs.edit().putInt("last", 4).commit();
		ActivityCustomizingCall2 a = open(0);
		a.findViewById(R.id.imageView1).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityFinalCall.class.getName(), call.getComponent().getClassName());
		assertEquals(5, call.getIntExtra("call", 0));
		// An immediate call opens ActivityFinalCall directly and schedules no alarm.
		assertEquals(null, alarm());
	}

	@Test
	public void customTimeRefusesPastTimeAndSchedulesAtChosenTime() {
		ActivityCustomizingCall2 a = open(6);
		AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
		Calendar when = Calendar.getInstance();
		// One day back puts the chosen time in the past.
		when.add(Calendar.DAY_OF_MONTH, -1);
		confirm(custom, when);
		// A refused pick shows a "Past time" alert, keeps the custom dialog open and leaves "time"
		// at 0, a value the screen stored itself, since the default here is -1.
		assertEquals("Past time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(custom.isShowing());
		assertEquals(0, prefs.getLong("time", -1));

		// Undoing the day and adding an hour gives a time in the future.
		when.add(Calendar.DAY_OF_MONTH, 1);
		when.add(Calendar.HOUR_OF_DAY, 1);
		confirm(custom, when);
		assertFalse(custom.isShowing());
		// The stored time has whole minutes, so the expected value drops seconds and milliseconds.
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		assertEquals(when.getTimeInMillis(), prefs.getLong("time", -1));
		a.findViewById(R.id.imageView1).performClick();
		// The alarm fires at exactly the stored time, not at a delay from now.
		assertEquals(when.getTimeInMillis(), alarm().getTriggerAtMs());
	}
}
