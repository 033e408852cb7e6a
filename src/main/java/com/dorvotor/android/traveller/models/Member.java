/*
 * Holds one member of an action, with gender, birthday, ID number and health notes all as strings,
 * plus a photo path. It is a getter/setter bean except for getImage. That method resolves the
 * photo path against the file system, may rewrite it under the current external storage root, and
 * returns null when no file is found.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;

/**
 * Member
 */
public class Member {
	private int MemberId;// Member ID
	private int ActionId;// Action ID
	private String Name;// Name
	private String Sex;// Gender
	/**
	 * A plain string; no date parsing or validation happens here.
	 */
	private String Birthday;// Birthday
	/**
	 * Kept as a string, so any characters, including leading zeros, are stored as given.
	 */
	private String IdentityCardNumber;// ID NO
	private String HealthInfo;// Health information
	private String Image;// Photo
	
	public Member(){};
	
	public Member(int memberId, int actionId, String name, String sex,
			String birthday, String identityCardNumber, String healthInfo,
			String image) {
		this.MemberId = memberId;
		this.ActionId = actionId;
		this.Name = name;
		this.Sex = sex;
		this.Birthday = birthday;
		this.IdentityCardNumber = identityCardNumber;
		this.HealthInfo = healthInfo;
		this.Image = image;
	}
	public int getMemberId() {
		return MemberId;
	}
	public void setMemberId(int memberId) {
		MemberId = memberId;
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
	public String getSex() {
		return Sex;
	}
	public void setSex(String sex) {
		Sex = sex;
	}
	public String getBirthday() {
		return Birthday;
	}
	public void setBirthday(String birthday) {
		Birthday = birthday;
	}
	public String getIdentityCardNumber() {
		return IdentityCardNumber;
	}
	public void setIdentityCardNumber(String identityCardNumber) {
		IdentityCardNumber = identityCardNumber;
	}
	public String getHealthInfo() {
		return HealthInfo;
	}
	public void setHealthInfo(String healthInfo) {
		HealthInfo = healthInfo;
	}
	/**
	 * Returns the photo path only if a file exists there, as stored or after remapping. A null
	 * path, no "sdcard" plus separator segment, unmounted storage, or a missing remapped file
	 * gives null.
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
						// Skips "sdcard" and its separator. "/mnt/sdcard/team/e.jpg" has pos 5, so
						// "team/e.jpg" is appended to the storage root.
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// The field is changed before the file check, so the rewritten path stays
						// even when null is returned.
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
