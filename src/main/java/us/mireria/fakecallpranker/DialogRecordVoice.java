/*
 * Records microphone audio into Recordings/recordingN.3gp on external storage, where N comes from
 * the "lastvoice" preference. The record button toggles between startRecording and stopRecording.
 * Play and save stay hidden and disabled while recording and until a first recording stops. Save
 * stores the file path under "voice", advances "lastvoice" and reopens ActivityVoice. Recording
 * and playback are both stopped on pause.
 */
package us.mireria.fakecallpranker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

public class DialogRecordVoice extends Activity {
	
	/**
	 * Static, so the path is shared by every instance; each onCreate recomputes it from
	 * "lastvoice".
	 */
	private static String mFileName = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private int currentRecordingNo;
	private SharedPreferences prefs;
	
	private Button record;
	private Button play;
	private Button save;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.dialogaboutrecording);
		
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// N advances only on save, so recording again without saving overwrites the same file.
		currentRecordingNo = prefs.getInt("lastvoice",0);
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/Recordings/recording" + currentRecordingNo + ".3gp";

		File recordingsDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Recordings/");
		// Creates the Recordings folder and any missing parents so the recorder has somewhere to
		// write.
		recordingsDirectory.mkdirs();

		record = (Button) findViewById(R.id.button1);
		play = (Button) findViewById(R.id.button2);
		save = (Button) findViewById(R.id.button3);
		play.setEnabled(false);
		save.setEnabled(false);
		play.setVisibility(View.INVISIBLE);
		save.setVisibility(View.INVISIBLE);

		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// isRecording flips after each call, so clicks alternate between start and stop.
				if (isRecording) {
					stopRecording();
					isRecording = false;
					play.setEnabled(true);
					save.setEnabled(true);
					play.setVisibility(View.VISIBLE);
					save.setVisibility(View.VISIBLE);
					record.setBackgroundResource(R.drawable.recording_record);
				} else {
					startRecording();
					isRecording = true;
					play.setEnabled(false);
					save.setEnabled(false);
					play.setVisibility(View.INVISIBLE);
					save.setVisibility(View.INVISIBLE);
					record.setBackgroundResource(R.drawable.recording);
				}
			}
		});

		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (isPlaying) {
					finishPlaying();
				} else {
					// Recording stays disabled during playback until finishPlaying turns it back
					// on.
					record.setEnabled(false);
					startPlaying();
					isPlaying = true;
				}
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putString("voice", mFileName).commit();
				//It's to save last number
				currentRecordingNo++;
				prefs.edit().putInt("lastvoice", currentRecordingNo).commit();
				startActivity(new Intent(getApplicationContext(),ActivityVoice.class));
				finish();
			}
		});
	}

	/**
	 * Shared by the play button and the completion listener, so both end playback the same way.
	 */
	private void finishPlaying() {
		stopPlaying();
		isPlaying = false;
		record.setEnabled(true);
	}

	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
		}
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finishPlaying();
			}
		});
	}

	private void stopPlaying() {
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = null;
	}

	private void startRecording() {
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source, then the output format, then the file and encoder, all
		// before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stop and release are in separate try blocks, so release still runs when stop throws, for
	 * example when nothing was captured.
	 */
	private void stopRecording() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
		}
		try {
			mRecorder.release();
			mRecorder = null;
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopRecording();
		if (mPlayer!=null){
			mPlayer.release();
			mPlayer = null;
		}
	}
}
