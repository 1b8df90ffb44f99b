/*
 * Plain holder for one ringtone entry: its ids, its display index and two ratings. getTitle builds
 * a label from the ringtone type and the index.
 */
package com.norranor.ringtones.sb.naturesb;

import android.media.RingtoneManager;

public class Ringtone {

	public static final String RINGTONE_TYPE = "Ringtone";
	public static final String NOTIFICATION_TYPE = "Notification";
	public static final String ALARM_TYPE = "Alarm";

	private int id;
	private int ringtoneId;
	private int index;
	
	/**
	 * Both ratings start at 0 until a setter supplies stored values.
	 */
	private int myRating = 0;
	private float averageRating = 0f;

	public Ringtone(int id, int ringtoneId, int index) {
		this.id = id;
		this.ringtoneId = ringtoneId;
		this.index = index;
	}

	public int getId() {
		return id;
	}

	public int getRingtoneId() {
		return ringtoneId;
	}

	public void setRingtoneId(int ringtoneId) {
		this.ringtoneId = ringtoneId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * TYPE_NOTIFICATION gives "Notification" and TYPE_ALARM gives "Alarm"; any other int,
	 * including TYPE_RINGTONE, gives "Ringtone". For example, index 7 with TYPE_ALARM yields
	 * "Alarm #7".
	 */
	public String getTitle(int ringtoneType) {

		String type = RINGTONE_TYPE;
		if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			type = NOTIFICATION_TYPE;
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			type = ALARM_TYPE;
		}
		
		StringBuffer sbTitle = new StringBuffer();
		sbTitle.append(type).append(' ').append('#').append(index);
		return sbTitle.toString();
	}
	
	public int getMyRating() {
		return myRating;
	}

	public void setMyRating(int myRating) {
		this.myRating = myRating;
	}

	public float getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(float averageRating) {
		this.averageRating = averageRating;
	}
}
