/*
 * Wraps an equipment DAO built from the caller's Context and passes most calls straight to it.
 * Deleting also removes the equipment's image file, and only after the database row is gone.
 */
package com.dorvotor.android.traveller.services;

import android.content.Context;

import com.dorvotor.android.traveller.dao.EquipmentDAO;
import com.dorvotor.android.traveller.models.Equipment;

import java.io.File;
import java.util.List;

/**
 * 处理设备信息
 *
 */
public class EquipmentService {

	private EquipmentDAO dao=null;
	
	public EquipmentService(Context con){
		dao=new EquipmentDAO(con);
	}
	/**
	 * 得到一个行动的所有设备
	 * @param actionId
	 * @return
	 */
	public List<Equipment> getActionEquipments(int actionId){
		return dao.getActionEquipments(actionId);
	}
	
	/**
	 * 获得一个设备
	 * @param equipmentId
	 * @return
	 */
	public Equipment getEquipment(int equipmentId){
		return dao.getEquipment(equipmentId);
	}
	/**
	 * 插入一个设备
	 * @param equip
	 * @return
	 */
	public Boolean insertEquipment(Equipment equip){
		return dao.insertEquipment(equip);
	}
	/**
	 * 更新一个装备
	 * @param equip
	 * @return
	 */
	public Boolean updateEquipment(Equipment equip){
		return dao.updateEquipment(equip);
	}
	
	/**
	 * 删除一个装备
	 * @param equipmentId
	 * @return
	 */
	public Boolean deleteEquipment(int equipmentId){
		// The record is read first so its image path is still known after the row is deleted. A
		// missing record returns false with nothing changed.
		Equipment equip=dao.getEquipment(equipmentId);
		if(equip==null){
			return false;
		}
		
		// If the row delete fails, the image file is left in place.
		if(!dao.deleteEquipment(equipmentId)){
			return false;
		}
		
		// A missing file, a failed delete or an exception here is ignored, and the method still
		// returns true.
		if(equip.getImage()!=null&&equip.getImage().length()>0){
			try{
				File file=new File(equip.getImage());
				if(file.exists()){
					file.delete();
				}
			}catch(Exception ex){
				;
			}
		}
		return true;
	}
	
}
