/*
 * Shows a rating dialog over the given activity. The checkbox state is restored from
 * "nevershowrate" and saved back there when the close image is tapped. Releasing a touch on the
 * rate image marks "rated" and opens the store page for this app's package. The dialog is
 * dismissed on both the close path and the rate path.
 */
package us.mireria.fakecallpranker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

public class RateDialog {
	private CheckBox dontShow;
	private SharedPreferences prefs;
	private ImageView rate;
	private ImageView close;
	private Activity activity;


	public void showDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rate);

		this.activity = activity;
		prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		dontShow = (CheckBox) dialog.findViewById(R.id.dontshow);
		// The checkbox is prefilled from the stored choice, so reopening the dialog shows the
		// earlier setting.
		dontShow.setChecked(prefs.getBoolean("nevershowrate", false));

		close = (ImageView) dialog.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {               
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("nevershowrate", dontShow.isChecked()).commit();
				dialog.dismiss();
			}  
		});

		rate = (ImageView) dialog.findViewById(R.id.imageView1);
		rate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the pressed image while the finger is down and restores the normal image
				// on release, which is when the store is opened.
				if (event.getAction()==MotionEvent.ACTION_DOWN) rate.setImageResource(R.drawable.rateon);
				else if (event.getAction()==MotionEvent.ACTION_UP){
					rate.setImageResource(R.drawable.rateoff);
					// If no app can open the market link, the dialog is still dismissed; "rated"
					// has already been written by then.
					try
			        {
						//It's to flag that the app is rated
						prefs.edit().putBoolean("rated", true).commit();
			            Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setData(Uri.parse("market://details?id=" + RateDialog.this.activity.getPackageName()));
			            RateDialog.this.activity.startActivity(intent);
			            dialog.dismiss();
			        }
			        catch (Exception anfe)
			        {
			        	dialog.dismiss();
			        }
				}
				// Consumes every touch event, so the rate image acts only on down and up as coded
				// here.
				return true;
			}      
		});

		dialog.show();
	}		
}
