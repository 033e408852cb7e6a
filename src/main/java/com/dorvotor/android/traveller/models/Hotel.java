/*
 * Holds one hotel linked to a trip and an action: name, description, a text price, a contact
 * string and an image path. Apart from plain accessors, getImage checks the image file on disk. If
 * the stored path is missing, getImage may rewrite it under the current external storage root and
 * returns null when no file is found.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;

/**
 * Hotel
 */
public class Hotel {
	private int HotelId;// Hotel ID
	private int TripId;// Trip ID
	private int ActionId;// Action ID
	private String Name;// Hotel name
	private String Description;// Hotel introduction
	private String Price;// Price
	/**
	 * Stored as free text; no phone number format is checked.
	 */
	private String Tel;// Contacts
	private String Image;// Hotel image
	
	public Hotel(){};
	
	public Hotel(int hotelId, int tripId, int actionId, String name,
			String description, String price, String tel, String image) {
		this.HotelId = hotelId;
		this.TripId = tripId;
		this.ActionId = actionId;
		this.Name = name;
		this.Description = description;
		this.Price = price;
		this.Tel = tel;
		this.Image = image;
	}
	public int getHotelId() {
		return HotelId;
	}
	public void setHotelId(int hotelId) {
		this.HotelId = hotelId;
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
	public String getPrice() {
		return Price;
	}
	public void setPrice(String price) {
		Price = price;
	}
	public String getTel() {
		return Tel;
	}
	public void setTel(String tel) {
		Tel = tel;
	}
	/**
	 * Returns the image path only when a file exists there, as stored or after remapping. A null
	 * path, a path lacking "sdcard" plus the separator, unmounted storage, or a missing remapped
	 * file each yield null.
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
						// pos + 6 + 1 jumps past "sdcard" and one separator. For example,
						// "/mnt/sdcard/hotel/d.jpg" has pos 5, and "hotel/d.jpg" is appended to
						// the storage root.
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// The stored path is overwritten before the existence check, so it changes
						// even when this call ends in null.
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
