/*
 * Shows a full-screen start menu with two image buttons, one that opens ActivityCustomizingCall to
 * set up a new fake call and one that opens ActivitySaved with the stored calls. Both start their
 * screen with a bare intent from the application context, so neither passes any extra.
 */
package us.mireria.fakecallpranker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Start screen: a new fake call or the list of saved ones.
 */
public class ActivityFirst extends Activity {
	/**
	 * Both buttons are looked up once in onCreate, after the layout is set, and only their click
	 * listeners use them.
	 */
	private ImageView newCall,savedCalls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_FULLSCREEN is both the value and the mask here, so it is switched on without
		// touching other window flags.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_first);
		newCall=(ImageView)findViewById(R.id.newcall);
		savedCalls=(ImageView)findViewById(R.id.savedcalls);
		newCall.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ActivityCustomizingCall.class));
			}
		});
		savedCalls.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ActivitySaved.class));
			}
		});
	}
}
