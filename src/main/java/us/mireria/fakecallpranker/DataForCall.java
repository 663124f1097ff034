/*
 * Holds the settings of one fake call as a Serializable object that is written and read whole from
 * a "Call N" file. A fixed serialVersionUID of 1 lets files from earlier builds load as long as
 * the fields stay compatible.
 */
package us.mireria.fakecallpranker;

import java.io.Serializable;

public class DataForCall implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name;
	private String phone;
	private String photoURI;
	private String voiceURI;
	private boolean sound;
	private boolean vibration;
	private boolean callLog;
	/**
	 * 0 means an instant call, values below 601 are a delay in seconds, and larger values are an
	 * absolute time in epoch milliseconds.
	 */
	private long time;
	
	public DataForCall(){}
	
	public DataForCall(String name, String phone, String photoURI,
			String voiceURI, boolean sound, boolean vibration,
			boolean callLog, long time) {
		super();
		this.name = name;
		this.phone = phone;
		this.photoURI = photoURI;
		this.voiceURI = voiceURI;
		this.sound = sound;
		this.vibration = vibration;
		this.callLog = callLog;
		this.time = time;
	}
	

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhotoURI() {
		return photoURI;
	}

	public String getVoiceURI() {
		return voiceURI;
	}

	public boolean isSound() {
		return sound;
	}

	public boolean isVibration() {
		return vibration;
	}

	public boolean isCallLog() {
		return callLog;
	}

	public long getTime() {
		return time;
	}
}
