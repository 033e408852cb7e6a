/*
 * Holds one local specialty product linked to a trip and an action, with a text price and an image
 * path. It is a getter/setter bean except for getImage. That method checks the image file on disk,
 * may rewrite a missing path under the current external storage root, and returns null when no
 * file is found.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;

/**
 * Specialty
 */
public class SpecialtyProduct {
	private int ProductId;// Specialty ID
	private int TripId;// Trip ID
	private int ActionId;// Action ID
	private String Name;// Specialty name
	private String Description;// Specialty introduction
	/**
	 * Free text, so no numeric check or rounding applies.
	 */
	private String Price;// Price
	private String Image;// Specialty image
	
	public SpecialtyProduct(){};
	
	public SpecialtyProduct(int productId, int tripId, int actionId,
			String name, String description, String price, String image) {
		this.ProductId = productId;
		this.TripId = tripId;
		this.ActionId = actionId;
		this.Name = name;
		this.Description = description;
		this.Price = price;
		this.Image = image;
	}
	public int getProductId() {
		return ProductId;
	}
	public void setProductId(int productId) {
		this.ProductId = productId;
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
	 * Hands out the image path only if a file exists there, as stored or after remapping. A null
	 * path, a path lacking "sdcard" plus separator, unmounted storage, or a missing remapped file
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
						// pos + 6 + 1 skips "sdcard" and a separator. For
						// "/mnt/sdcard/gift/g.jpg", pos is 5 and "gift/g.jpg" goes after the
						// storage root.
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// The field changes before the file check, so it keeps the remapped path
						// even when null comes back.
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
