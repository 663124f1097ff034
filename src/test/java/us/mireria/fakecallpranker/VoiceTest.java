/*
 * Robolectric tests for the voice list and the recorder. The list reads recordings from the
 * Recordings folder on external storage, plays a tapped file and, on select, stores its choice in
 * the "voice" preference before finishing. The recorder toggles recording with one button, plays a
 * take with a second button, and saves it with a third, numbering takes through the "lastvoice"
 * preference. When the folder is missing or a new recording is asked for, the list opens the
 * recorder.
 */
package us.mireria.fakecallpranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 5 and 6: the voice list and the recorder. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
	/**
	 * The folder the voice list scans and the recorder writes to.
	 */
	private final File recordings = new File(Environment.getExternalStorageDirectory(), "Recordings");

	/** The host's media: the file plays, and each player made is kept in players. */
	private static void playable(String path, List<MediaPlayer> players) {
		// The file must be registered with the shadow player before the screen prepares it, or
		// playback cannot start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
		// Each player the screen makes is kept, so tests can check that playback started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private ActivityVoice openList() {
		return Robolectric.buildActivity(ActivityVoice.class).setup().visible().get();
	}

	private String nextActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void listsRecordingsOfAllFoldersAndSelectStoresTappedOne() throws Exception {
		new File(recordings, "old").mkdirs();
		File wanted = new File(recordings, "old/b.3gp");
		wanted.createNewFile();
		new File(recordings, "a.3gp").createNewFile();
		// A nested file is listed too, while the .txt file is not, giving three rows: the two .3gp
		// files and "Without voice" last.
		new File(recordings, "note.txt").createNewFile();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		playable(wanted.getPath(), players);
		ActivityVoice voice = openList();
		ListView list = voice.findViewById(R.id.mobile_list);
		assertEquals(3, list.getCount());
		assertEquals("Without voice", list.getItemAtPosition(2));
		// The order of the two recordings is not fixed, so the test looks up where b.3gp landed.
		int position = list.getItemAtPosition(0).equals("b.3gp") ? 0 : 1;
		shadowOf(list).performItemClick(position);
		// Tapping a row plays it as a preview.
		assertTrue(players.get(0).isPlaying());
		voice.findViewById(R.id.select).performClick();
		// A picked file is stored as a file URI string.
		assertEquals(Uri.fromFile(wanted).toString(), prefs.getString("voice", null));
		assertTrue(voice.isFinishing());
	}

	@Test
	public void withoutVoiceOrNothingPickedStoresEmptyVoice() {
		recordings.mkdirs();
		prefs.edit().putString("voice", "x").commit();
		// Selecting with nothing picked stores an empty voice and shows a "No voice" toast.
		openList().findViewById(R.id.select).performClick();
		assertEquals("", prefs.getString("voice", null));
		assertEquals("No voice", ShadowToast.getTextOfLatestToast());

		prefs.edit().putString("voice", "x").commit();
		ActivityVoice voice = openList();
		// In an empty folder row 0 is "Without voice", and picking it also stores an empty voice.
		shadowOf((ListView) voice.findViewById(R.id.mobile_list)).performItemClick(0);
		voice.findViewById(R.id.select).performClick();
		assertEquals("", prefs.getString("voice", null));
	}

	@Test
	public void noRecordingsFolderOrNewRecordingOpensRecorder() {
		ActivityVoice voice = openList();
		// With no Recordings folder the list opens the recorder at once and finishes itself.
		assertEquals(DialogRecordVoice.class.getName(), nextActivity(voice));
		assertTrue(voice.isFinishing());
		recordings.mkdirs();
		voice = openList();
		voice.findViewById(R.id.newrec).performClick();
		assertEquals(DialogRecordVoice.class.getName(), nextActivity(voice));
	}

	@Test
	public void recordStopPlayAndSaveStoresVoiceAndNumbersNextTake() {
		DialogRecordVoice recorder = Robolectric.buildActivity(DialogRecordVoice.class).setup().get();
		Button record = recorder.findViewById(R.id.button1);
		Button play = recorder.findViewById(R.id.button2);
		Button save = recorder.findViewById(R.id.button3);
		// Save stays hidden until a take has been recorded.
		assertEquals(View.INVISIBLE, save.getVisibility());
		// The first click starts recording and hides play; the second stops it and shows play and
		// save.
		record.performClick();
		assertEquals(R.drawable.recording, shadowOf(record.getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, play.getVisibility());
		record.performClick();
		assertEquals(R.drawable.recording_record, shadowOf(record.getBackground()).getCreatedFromResId());
		assertTrue(play.getVisibility() == View.VISIBLE && save.getVisibility() == View.VISIBLE);

		// The first take is named recording0.3gp, since "lastvoice" starts at 0.
		String path = new File(recordings, "recording0.3gp").getPath();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		playable(path, players);
		play.performClick();
		assertTrue(players.get(0).isPlaying());
		// Recording is disabled while a take plays, and a second click on play stops it and
		// enables recording again.
		assertFalse(record.isEnabled());
		play.performClick();
		assertTrue(record.isEnabled());
		save.performClick();
		// The recorder stores a plain path, not a URI, and moves "lastvoice" on to 1.
		assertEquals(path, prefs.getString("voice", null));
		assertEquals(1, prefs.getInt("lastvoice", 0));
		assertEquals(ActivityVoice.class.getName(), nextActivity(recorder));

		recorder = Robolectric.buildActivity(DialogRecordVoice.class).setup().get();
		recorder.findViewById(R.id.button1).performClick();
		recorder.findViewById(R.id.button1).performClick();
		recorder.findViewById(R.id.button3).performClick();
		// The next take uses the raised counter and becomes recording1.3gp.
		assertEquals(new File(recordings, "recording1.3gp").getPath(), prefs.getString("voice", null));
	}
}
