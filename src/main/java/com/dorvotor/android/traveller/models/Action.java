/*
 * Holds one action's details (name, description, departure and return dates as plain strings, an
 * evaluation and an image path) with getters and setters. The image getter does more than read the
 * field: it checks the file on disk and may move the stored path under the current external
 * storage root first. The other model classes carry an int ActionId of the same type as this
 * class's id.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;

/**
 * Action
 */
public class Action {
	private int ActionId;// Action ID
	private String Name;// Name
	private String Description;// Description
	private String DepartureDate;// Departure date
	private String BackHomeDate;// Back home date
	private String Evaluation;// Evaluation
	private String Image;// Snapshot
	
	public Action(){};
	public Action(int actionId, String name, String description, String departureDate,
			String backHomeDate, String evaluation, String image) {
		this.ActionId = actionId;
		this.Name = name;
		this.Description = description;
		this.DepartureDate = departureDate;
		this.BackHomeDate = backHomeDate;
		this.Evaluation = evaluation;
		this.Image = image;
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
	public String getDepartureDate() {
		return DepartureDate;
	}
	public void setDepartureDate(String departureDate) {
		DepartureDate = departureDate;
	}
	public String getBackHomeDate() {
		return BackHomeDate;
	}
	public void setBackHomeDate(String backHomeDate) {
		BackHomeDate = backHomeDate;
	}
	public String getEvaluation() {
		return Evaluation;
	}
	public void setEvaluation(String evaluation) {
		Evaluation = evaluation;
	}
	/**
	 * Returns the stored path when that file exists. Otherwise it tries to remap the path under
	 * the current external storage root. It returns null if the path is null, has no "sdcard"
	 * segment, storage is not mounted, or the remapped file is missing. Every call touches the
	 * file system.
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
						// Skips the six letters of "sdcard" plus the separator. For example,
						// "/mnt/sdcard/trip/a.jpg" gives pos 5 and a suffix from index 12,
						// "trip/a.jpg". With a storage root of /storage/emulated/0, the new path
						// is /storage/emulated/0/trip/a.jpg.
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// The field takes the new path only when the file is found there, so a
						// failed remap keeps the stored path.
						imageFile = new File(newPath);
						if(!imageFile.exists()) {
							isExists = false;
						} else {
							Image = newPath;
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
