/*
 * Holds one food item linked to both a trip and an action, with a text price and an image path.
 * Besides getters and setters, getImage looks the image file up on disk. When the stored path is
 * missing, getImage may rewrite it under the current external storage root and returns null if no
 * file is found.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;

/**
 * Gourmet
 */
public class FineFood {
	private int FoodId;// Gourmet ID
	private int TripId;// Trip ID
	private int ActionId;// Action ID
	private String Name;// Gourmet Name
	private String Description;// Specialties introduction
	/**
	 * Price is free text here, unlike the BigDecimal prices in Equipment, so no numeric format is
	 * enforced.
	 */
	private String Price;// Price
	private String Image;// Gourmet image
	
	public FineFood(){};
	
	public FineFood(int foodId, int tripId, int actionId, String name,
			String description, String price, String image) {
		this.FoodId = foodId;
		this.TripId = tripId;
		this.ActionId = actionId;
		this.Name = name;
		this.Description = description;
		this.Price = price;
		this.Image = image;
	}
	public int getFoodId() {
		return FoodId;
	}
	public void setFoodId(int foodId) {
		this.FoodId = foodId;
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
	/**
	 * Gives the path only when a file exists there, either directly or after remapping. A null
	 * path, no "sdcard" plus separator segment, unmounted storage, or a missing remapped file
	 * yields null.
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
						// Keeps what follows "sdcard" and its separator. "/mnt/sdcard/food/c.jpg"
						// has pos 5 and keeps "food/c.jpg".
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// The field is replaced before the file check, so it holds the remapped
						// path even when this call returns null.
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
