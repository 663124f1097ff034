/*
 * Robolectric tests for the saved calls list. Calls are saved the same way the second setup screen
 * saves them, through CallTimeTest.open, so each save becomes the next "Call n" file and may set
 * an alarm. The list reads those files newest first, skips any it cannot read, and tapping a row
 * opens a details dialog whose positive button calls again, either at once or by scheduling a new
 * alarm. An empty list shows a dialog that offers to set up a new call.
 */
package us.mireria.fakecallpranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the saved calls. */
@RunWith(RobolectricTestRunner.class)
public class SavedCallsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

	/** Saves a call as the user does on the second setup screen. */
	private void save(String name, String number, int timeChoice) {
		prefs.edit().putString("name", name).putString("number", number).commit();
		// Entry 0 starts the call at once, while larger entries also schedule an alarm.
		CallTimeTest.open(timeChoice).findViewById(R.id.imageView1).performClick();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog tap(ActivitySaved a, int row) {
		// The list's item click opens a dialog, and the newest alert dialog is taken as its
		// result.
		shadowOf((ListView) a.findViewById(R.id.mobile_list)).performItemClick(row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String row(ActivitySaved a, int row, int id) {
		// The list must be visible and laid out for getChildAt to return row views.
		return ((TextView) ((ListView) a.findViewById(R.id.mobile_list)).getChildAt(row).findViewById(id)).getText().toString();
	}

	private ActivitySaved open() {
		return Robolectric.buildActivity(ActivitySaved.class).setup().visible().get();
	}

	@Test
	public void listsNewestFirstSkipsUnreadableAndCallsAgain() throws Exception {
		save("Anna", "111", 0);
		// "Call 2" holds bytes that are not a serialized DataForCall, so the list must skip it.
		app.openFileOutput("Call 2", Context.MODE_PRIVATE).write("not a call".getBytes());
		// "last" is moved past the bad file, so the next save becomes "Call 3".
		prefs.edit().putInt("last", 2).commit();
		// Entry 2 gives a 30 s delay, and a blank name is shown as "Private number".
		save(" ", "222", 2);
		// The starts left by the saves are cleared, so the next started activity comes from the
		// list.
		shadowOf(app).clearNextStartedActivities();
		ActivitySaved a = open();
		// Two rows: calls 3 and 1, with the unreadable call 2 left out.
		assertEquals(2, ((ListView) a.findViewById(R.id.mobile_list)).getCount());
		assertEquals("Private number", row(a, 0, R.id.name));
		assertEquals("222", row(a, 0, R.id.number));
		assertEquals("Anna", row(a, 1, R.id.name));

		AlertDialog details = tap(a, 1);
		// Empty photo and voice are shown as "-", the flags as Yes or No, and the delay in
		// seconds.
		assertEquals("Name: Anna\nNumber: 111\nPhoto: -\nVoice: -\nSound: Yes\nVibration: Yes\nSave log: Yes\nTime delay: 0 sec.",
				shadowOf(details).getMessage());
		press(details, AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityFinalCall.class.getName(), call.getComponent().getClassName());
		// An immediate call is opened again straight away with its own number.
		assertEquals(1, call.getIntExtra("call", 0));

		press(tap(a, 0), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Only one alarm remains, so calling again replaces the one set when call 3 was saved
		// rather than adding a second.
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// The new alarm counts its 30 s from the tap, so it lies between 29 and 30 s ahead.
		assertTrue(in > 29000 && in <= 30000);
		assertEquals(3, shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0));
	}

	@Test
	public void pastFixedTimeShowsDetailsWithoutCallAgain() throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("Call 1", Context.MODE_PRIVATE));
		// The last value is an absolute time one hour in the past, not a delay.
		out.writeObject(new DataForCall("Anna", "111", "", "", true, true, true, System.currentTimeMillis() - 3600000));
		out.close();
		prefs.edit().putInt("last", 1).commit();
		AlertDialog details = tap(open(), 0);
		assertEquals("DETAILS", shadowOf(details).getTitle());
		// Once a fixed time has passed, the details dialog hides its call-again button.
		assertTrue(details.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE);
	}

	@Test
	public void noSavedCallOffersToMakeOne() {
		ActivitySaved a = open();
		// With no saved call the screen opens a "No saved calls" dialog at once.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No saved calls", shadowOf(none).getTitle());
		press(none, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActivityCustomizingCall.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
