/*
 * Robolectric tests for the first setup screen, its contact and photo pickers, its menu, and the
 * rate dialog that opens on later openings. Pickers are driven through pick, which clicks a
 * button, checks the request code of the started activity and feeds back a RESULT_OK intent with
 * the chosen URI; 9 is the contact request and 8 the photo request. Saved state lives in the
 * package-named preferences: "name", "number" and "photo" for the caller, and "nevershowrate" and
 * "rated" for the prompt. Each call to open counts as one opening of the screen.
 */
package us.mireria.fakecallpranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2, 3, 4, 11 and 12: the caller screen, its pickers, its menu and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class CallerDetailsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

	/** The host's contacts: contact 7 has a phone, any other has none. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A query on this path is the phone lookup; the screen's selection must be exactly
			// "contact_id = 7" to get a row, and the number sits in column "data1".
			if (uri.getPath().equals("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[]{"data1"});
				if (selection.equals("contact_id = 7")) phones.addRow(new Object[]{"600700800"});
				return phones;
			}
			// Any other URI is a contact lookup: the id comes from its last segment, for example
			// "8" from ".../contacts/8".
			String id = uri.getLastPathSegment();
			MatrixCursor contact = new MatrixCursor(new String[]{"_id", "has_phone_number", "display_name"});
			// has_phone_number is "1" only for contact 7, so only that contact leads the screen on
			// to the phone query.
			contact.addRow(new Object[]{id, id.equals("7") ? "1" : "0", "Contact " + id});
			return contact;
		}
	}

	/** Writes a blank PNG image of that size to the cache folder. */
	static Uri imageFile(String name, int width, int height) throws Exception {
		// Written to the cache folder so a plain file URI can be returned; for PNG the quality
		// value of 100 has no effect, since the format is lossless.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(image);
	}

	private ActivityCustomizingCall open() {
		// setup() runs create, start and resume, so each call is one opening as far as the rate
		// dialog is concerned.
		return Robolectric.buildActivity(ActivityCustomizingCall.class).setup().get();
	}

	private String nextActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private int imageOf(ImageView view) {
		// Gives the resource id the drawable was made from, so tests can compare it with
		// R.drawable values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void pick(ActivityCustomizingCall a, int button, int requestCode, Uri result) {
		// The click must start an activity for result, and the code asserted next tells which
		// picker it was.
		a.findViewById(button).performClick();
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, asked.requestCode);
		// The result goes through the activity's onActivityResult with the URI as the intent data,
		// as a real picker would return it.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(result));
	}

	@Test
	public void privateNumberLocksFieldsAndNextStoresCaller() {
		ActivityCustomizingCall a = open();
		EditText name = a.findViewById(R.id.editText1);
		EditText number = a.findViewById(R.id.editText2);
		CheckBox privateNumber = a.findViewById(R.id.checkBox1);
		number.setText("123");
		// Checking the box puts "Private number" in the name, clears the number and disables both
		// fields and the contact picker; a second click enables them again.
		privateNumber.performClick();
		assertEquals("Private number", name.getText().toString());
		assertEquals("", number.getText().toString());
		assertFalse(name.isEnabled() || number.isEnabled() || a.findViewById(R.id.imageView1).isEnabled());
		privateNumber.performClick();
		assertTrue(name.isEnabled() && number.isEnabled() && a.findViewById(R.id.imageView1).isEnabled());

		// imageView3 opens the voice list.
		a.findViewById(R.id.imageView3).performClick();
		assertEquals(ActivityVoice.class.getName(), nextActivity(a));
		name.setText("Anna");
		number.setText("555123");
		// imageView4 saves the caller and opens the second setup screen; with no picked photo,
		// "photo" is stored as an empty string.
		a.findViewById(R.id.imageView4).performClick();
		assertEquals("Anna", prefs.getString("name", null));
		assertEquals("555123", prefs.getString("number", null));
		assertEquals("", prefs.getString("photo", null));
		assertEquals(ActivityCustomizingCall2.class.getName(), nextActivity(a));
	}

	@Test
	public void contactFillsNameAndFirstPhoneAndOneWithoutPhoneKeepsTypedNumber() {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ActivityCustomizingCall a = open();
		EditText name = a.findViewById(R.id.editText1);
		EditText number = a.findViewById(R.id.editText2);
		number.setText("111");
		// Contact 8 has no phone, so its name is filled while the typed "111" stays.
		pick(a, R.id.imageView1, 9, Uri.parse("content://com.android.contacts/contacts/8"));
		assertEquals("Contact 8", name.getText().toString());
		assertEquals("111", number.getText().toString());
		// Contact 7 has a phone, so its first number replaces the typed one.
		pick(a, R.id.imageView1, 9, Uri.parse("content://com.android.contacts/contacts/7"));
		assertEquals("Contact 7", name.getText().toString());
		assertEquals("600700800", number.getText().toString());
	}

	@Test
	public void pickedPhotoIsScaledAndStoredUntilDefaultPhotoIsChecked() throws Exception {
		// A 2000 by 1500 image is shown 1000 pixels wide, so the picked photo is scaled down
		// before display.
		Uri image = imageFile("face.png", 2000, 1500);
		ActivityCustomizingCall a = open();
		ImageView photo = a.findViewById(R.id.imageView2);
		CheckBox defaultPhoto = a.findViewById(R.id.checkBox2);
		pick(a, R.id.imageView2, 8, image);
		// Picking a photo unchecks the default-photo box.
		assertFalse(defaultPhoto.isChecked());
		assertEquals(1000, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		a.findViewById(R.id.imageView4).performClick();
		// The stored photo is the picked URI as a string, not the scaled bitmap.
		assertEquals(image.toString(), prefs.getString("photo", null));

		defaultPhoto.performClick();
		// Checking the default box restores callermini and makes the next save store an empty
		// photo.
		assertEquals(R.drawable.callermini, imageOf(photo));
		a.findViewById(R.id.imageView4).performClick();
		assertEquals("", prefs.getString("photo", null));
	}

	@Test
	public void menuShowsHowToUseAndOpensStoreOnBothSetupScreens() {
		// Both setup screens must give the same menu behaviour.
		for (Class<? extends Activity> screen : new Class[]{ActivityCustomizingCall.class, ActivityCustomizingCall2.class}) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			shadowOf(a).clickMenuItem(R.id.action_settings);
			AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("How to use", shadowOf(help).getTitle());
			// The help dialog is closed and the looper idled, so the store item is tried with no
			// dialog in front.
			help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(a).clickMenuItem(R.id.action_settings2);
			Intent store = shadowOf(a).getNextStartedActivity();
			// The store link uses the market scheme with the app's package id.
			assertEquals("market://details?id=us.mireria.fakecallpranker", store.getDataString());
			// With activity checking on, starting an intent that nothing handles throws; the
			// screen must catch this and start nothing, so the next started activity is null.
			shadowOf(app).checkActivities(true);
			shadowOf(a).clickMenuItem(R.id.action_settings2);
			assertEquals(null, shadowOf(a).getNextStartedActivity());
			// Turned back off, so the next screen in the loop starts with normal behaviour.
			shadowOf(app).checkActivities(false);
		}
	}

	@Test
	public void ratePromptFromSecondOpeningUntilNeverShow() {
		open();
		// The first opening never shows the rate dialog.
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		open();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		((CheckBox) rate.findViewById(R.id.dontshow)).setChecked(true);
		rate.findViewById(R.id.close).performClick();
		assertFalse(rate.isShowing());
		assertTrue(prefs.getBoolean("nevershowrate", false));
		open();
		// The third opening adds no dialog, so the count stays at the one shown before.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void rateImageSwapsOnPressAndOpensStoreOnRelease() {
		open();
		ActivityCustomizingCall a = open();
		Dialog rate = ShadowDialog.getLatestDialog();
		ImageView image = rate.findViewById(R.id.imageView1);
		// Pressing swaps the image to rateon; releasing puts back rateoff, sets "rated", closes
		// the dialog and opens the store.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(R.drawable.rateon, imageOf(image));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(R.drawable.rateoff, imageOf(image));
		assertTrue(prefs.getBoolean("rated", false));
		assertFalse(rate.isShowing());
		assertEquals("market://details?id=us.mireria.fakecallpranker", shadowOf(a).getNextStartedActivity().getDataString());
		open();
		// Once "rated" is set, later openings show no prompt.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
