package com.dorvotor.android.traveller.services;

import android.content.Context;

import com.dorvotor.android.traveller.dao.ActionDAO;
import com.dorvotor.android.traveller.models.Action;

import java.util.List;

/**
 * Thin wrapper: every method forwards unchanged to an ActionDAO created from the Context given
 * here, so results and failure values are the DAO's own.
 */
public class ActionService {

	private ActionDAO dao=null;
	public ActionService(Context con){
		dao=new ActionDAO(con);
	}
	
	/**
	 * 得到所有行动
	 * @return
	 */
	public List<Action> getActions(){
		return dao.getActions();
	}
	/**
	 * 得到一个行动
	 * @param id
	 * @return
	 */
	public Action getAction(int id){
		return dao.getAction(id);
	}
	
	/**
	 * 插入一个行动
	 * @param act
	 * @return
	 */
	public Boolean insertAction(Action act){
		return dao.insertAction(act);
	}
	/**
	 * 更新一个行动
	 * @param act
	 * @return
	 */
	public Boolean updateAction(Action act){
		return dao.updateAction(act);
	}
	/**
	 * 删除一个行动
	 * @param id
	 * @return
	 */
	public Boolean deleteAction(int id){
		return dao.deleteAction(id);
	}
}
