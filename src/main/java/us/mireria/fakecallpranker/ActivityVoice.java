/*
 * Lists the .3gp recordings found anywhere under the Recordings folder on external storage,
 * followed by a final "Without voice" entry. Tapping a recording plays it through a single
 * MediaPlayer, which is released before each new one and on pause. The select button stores the
 * chosen file's URI, or an empty string, under "voice" in preferences and closes the screen. If
 * the folder cannot be listed, the screen goes straight to DialogRecordVoice instead.
 */
package us.mireria.fakecallpranker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityVoice extends Activity{
	
	private ImageView newRecording;
	private ListView listView;
	private ImageView select;
	private List<String> file_names;
	private List<File> files;
	private MediaPlayer mPlayer=null;
	/**
	 * Stays -1 until a row is tapped; the last index stands for "Without voice".
	 */
	private int selectedFile = -1;
	private SharedPreferences prefs;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.setvoice_activity);
        
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// getListFiles returns null when the Recordings folder cannot be listed, for example when
		// it does not exist yet.
		files = getListFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Recordings/"));
		if (files!=null){	
			file_names = new ArrayList<String>();
			for (int i = 0; i < files.size(); i++){
				file_names.add(files.get(i).getName());
			}
			// Appended last, so its index equals files.size(); with 2 recordings it sits at
			// position 2.
			file_names.add("Without voice");
			
			listView = (ListView) findViewById(R.id.mobile_list);
			listView.setAdapter(new ArrayAdapter<String>(this, R.layout.recording_row, file_names));
	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// Select becomes usable once any row, including "Without voice", has been
					// tapped.
					select.setEnabled(true);
					selectedFile = position;
					
					// Only rows before the last one correspond to files, so the "Without voice"
					// row plays nothing.
					if (position<file_names.size()-1){
						 // The previous player is released so that only one recording plays at a
						 // time.
						 if (mPlayer!=null){
							 mPlayer.release();
							 mPlayer = null;
						 }
						 mPlayer = new MediaPlayer();
			            
						 try {
							 mPlayer.setDataSource(files.get(position).getPath());
							 mPlayer.prepare();
							 mPlayer.start();                
			            } 
			            catch (IOException e) {}
					}
		            
					view.setSelected(true);
				}
			});
			
			newRecording = (ImageView)findViewById(R.id.newrec);
			newRecording.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(),DialogRecordVoice.class));
					finish();
				}
			});
	
			select = (ImageView)findViewById(R.id.select);
			select.setEnabled(false);
			select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						// With 2 files, positions 0 and 1 store that file's URI, while position 2
						// or -1 stores "" and shows "No voice".
						if (selectedFile!=file_names.size()-1 && selectedFile>=0){
							prefs.edit().putString("voice", Uri.fromFile((files.get(selectedFile))).toString()).commit();
						}
						else {
							prefs.edit().putString("voice", "").commit();
							Toast.makeText(getApplicationContext(), "No voice", Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e){}
					finish();
				}
			});
		}
		else{
			startActivity(new Intent(getApplicationContext(),DialogRecordVoice.class));
			finish();
		}
    } 
    
    /**
     * Collects .3gp files from parentDir and all its subfolders; a subfolder that cannot be listed
     * is passed over. Returns null when parentDir itself cannot be listed.
     */
    private List<File> getListFiles(File parentDir) {
	    final ArrayList<File> inFiles = new ArrayList<File>();
	    final File[] files = parentDir.listFiles();
	    // An existing but empty directory returns an empty list, which still shows the list with
	    // only "Without voice"; null is kept for a directory that cannot be listed.
	    if (files!=null){
		    for (File file : files) {
		        if (file.isDirectory()) {
		            List<File> subFiles = getListFiles(file);
		            if (subFiles!=null) inFiles.addAll(subFiles);
		        } else {
		            if(file.getName().endsWith(".3gp")){
		                inFiles.add(file);
		            }
		        }
		    }
		    return inFiles;
	    }
	    else return null;
	}
    
    /**
     * Playback is released whenever the screen leaves the foreground.
     */
    @Override
	public void onPause() {
		super.onPause();
		if (mPlayer!=null){
			mPlayer.release();
			mPlayer = null;
		}
	}
}
