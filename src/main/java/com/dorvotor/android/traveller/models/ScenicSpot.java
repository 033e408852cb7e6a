/*
 * Holds one tourist attraction linked to a trip and an action, with a text charge and an image
 * path. Besides plain accessors, getImage checks the image file on disk. It may rewrite a missing
 * path under the current external storage root and returns null when no file is found.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;

/**
 * Tourist attractions
 */
public class ScenicSpot {
	private int SpotId;//Tourist attractions ID
	private int TripId;//Trip ID
	private int ActionId;//Action ID
	private String Name;//Name
	private String Description;//Description
	/**
	 * Free text; no amount or currency format is enforced.
	 */
	private String Charge;//Charge
	private String Image;//Image
	
	public ScenicSpot() {
	}
	public ScenicSpot(int spotId, int tripId, int actionId, String name,
			String description, String charge, String image) {
		this.SpotId = spotId;
		this.TripId = tripId;
		this.ActionId = actionId;
		this.Name = name;
		this.Description = description;
		this.Charge = charge;
		this.Image = image;
	}
	public int getSpotId() {
		return SpotId;
	}
	public void setSpotId(int spotId) {
		this.SpotId = spotId;
	}
	public int getTripId() {
		return TripId;
	}
	public void setTripId(int tripId) {
		TripId = tripId;
	}
	public int getActionId() {
		return ActionId;
	}
	public void setActionId(int actionId) {
		ActionId = actionId;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getCharge() {
		return Charge;
	}
	public void setCharge(String charge) {
		Charge = charge;
	}
	/**
	 * Returns the image path only when a file exists there, as stored or after remapping. A null
	 * path, no "sdcard" plus separator segment, unmounted storage, or a missing remapped file each
	 * return null.
	 */
	public String getImage() {
		//防止因SD卡路径变更而输出错误图片文件路径
		Boolean isExists = true;
		if(Image == null) {
			isExists = false;
		} else {
			File imageFile = new File(Image);
			if(!imageFile.exists()) {
				//"sdcard/"或"sdcard\"
				int pos = Image.indexOf("sdcard" + File.separator);
				if(pos >= 0) {
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						// Keeps the part after "sdcard" and one separator.
						// "/mnt/sdcard/spot/f.jpg" has pos 5 and keeps "spot/f.jpg".
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// Assigned before the existence check, so the field holds the new path
						// even when the method returns null.
						Image = newPath;
						imageFile = new File(newPath);
						if(!imageFile.exists()) {
							isExists = false;
						}
					} else {
						isExists = false;
					}
				} else {
					isExists = false;
				}
			}
		}
		if(!isExists) {
			return null;
		}
		return Image;
	}
	public void setImage(String image) {
		Image = image;
	}
}
