/*
 * Passes insurance lookups, inserts, updates and deletes to an insurance DAO, returning each
 * result unchanged.
 */
package com.dorvotor.android.traveller.services;

import android.content.Context;

import com.dorvotor.android.traveller.dao.InsuranceDAO;
import com.dorvotor.android.traveller.models.Insurance;

import java.util.List;

public class InsuranceService {

	/**
	 * The DAO is created once per service from the Context given to the constructor.
	 */
	private InsuranceDAO dao=null;
	
	public InsuranceService(Context con){
		dao=new InsuranceDAO(con);
	}
	
	
	/**
	 * 得到一个行动的保险
	 * @return
	 */
	public List<Insurance> getActionInsurances(int actionId){
		return dao.getActionInsurances(actionId);
	}
	/**
	 * 得到一个保险
	 * @param insuranceId
	 * @return
	 */
	public Insurance getInsurance(int insuranceId){
		return dao.getInsurance(insuranceId);
	}
	
	/**
	 * 插入一个保险
	 * @param ins
	 * @return
	 */
	public Boolean insertInsurance(Insurance ins){
		return dao.insertInsurance(ins);
	}
	/**
	 * 更新一个保险
	 * @param ins
	 * @return
	 */
	public Boolean updateInsurance(Insurance ins){
		return dao.updateInsurance(ins);
	}
	
	/**
	 * 删除一个保险
	 * @param id
	 * @return
	 */
	public Boolean deleteInsurance(int id){
		return dao.deleteInsurance(id);
	}
}
