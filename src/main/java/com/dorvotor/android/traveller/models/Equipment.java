/*
 * Holds one piece of equipment tied to an action, with price, quantity and amount as BigDecimal
 * and int values and an image path. It is a getter/setter bean except for getImage. That getter
 * checks the image file on disk, may rewrite the stored path under the current external storage
 * root, and returns null when no file is found.
 */
package com.dorvotor.android.traveller.models;

import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Equipment
 */
public class Equipment{
	private int EquipmentId;//Equipment ID
	private int ActionId;//Action ID
	private String Name;//Name
	private String SpecModel;//Specification model
	private String Brand;//Brand
	private BigDecimal Price;//Price
	private int Quantity;//Quantity
	/**
	 * Nothing in this class derives Amount from Price and Quantity, so the three stay consistent
	 * only if callers set them that way.
	 */
	private BigDecimal Amount;//Amount
	private String PurchaseLocation;//Purchase location
	private String Image;//Equipment snapshot
	public Equipment() {
	};
	
	public Equipment(int equipmentId, int actionId, String name,
			String specModel, String brand, BigDecimal price, int quantity,
			BigDecimal amount, String purchaseLocation, String image) {
		this.EquipmentId = equipmentId;
		this.ActionId = actionId;
		this.Name = name;
		this.SpecModel = specModel;
		this.Brand = brand;
		this.Price = price;
		this.Quantity = quantity;
		this.Amount = amount;
		this.PurchaseLocation = purchaseLocation;
		this.Image = image;
	}

	public int getEquipmentId() {
		return EquipmentId;
	}
	public void setEquipmentId(int equipmentId) {
		EquipmentId = equipmentId;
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
	public String getSpecModel() {
		return SpecModel;
	}
	public void setSpecModel(String specModel) {
		SpecModel = specModel;
	}
	public String getBrand() {
		return Brand;
	}
	public void setBrand(String brand) {
		Brand = brand;
	}
	public BigDecimal getPrice() {
		return Price;
	}
	public void setPrice(BigDecimal price) {
		Price = price;
	}
	public int getQuantity() {
		return Quantity;
	}
	public void setQuantity(int quantity) {
		Quantity = quantity;
	}
	public BigDecimal getAmount() {
		return Amount;
	}
	public void setAmount(BigDecimal amount) {
		Amount = amount;
	}
	public String getPurchaseLocation() {
		return PurchaseLocation;
	}
	public void setPurchaseLocation(String purchaseLocation) {
		PurchaseLocation = purchaseLocation;
	}
	/**
	 * Returns the path only when a file exists at it, either as stored or after remapping. A null
	 * path, a path with no "sdcard" plus separator segment, unmounted storage, or a missing
	 * remapped file each give null.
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
						// pos + 6 + 1 skips "sdcard" and its separator. For
						// "/mnt/sdcard/gear/b.jpg", pos is 5 and the kept suffix is "gear/b.jpg",
						// which is appended to the storage root.
						String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
							+ Image.substring(pos + 6 + 1, Image.length());
						// The field takes the remapped path before the existence check. From here
						// on, the stored value is the new path even when the file is missing there
						// and null is returned.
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
