/*
 * Passes member queries and writes to a member DAO created from the caller's Context. Deleting
 * also removes the member's image file once the row delete succeeds.
 */
package com.dorvotor.android.traveller.services;

import android.content.Context;

import com.dorvotor.android.traveller.dao.MemberDAO;
import com.dorvotor.android.traveller.models.Member;

import java.io.File;
import java.util.List;

/**
 * 处理成员信息
 *
 */
public class MemberService {

	private MemberDAO dao=null;
	
	public MemberService(Context con){
		dao=new MemberDAO(con);
	}
	/**
	 * 得到所有成员
	 * @return
	 */
	public List<Member> getAllMembers(){
		return dao.getAllMembers();
	}
	
	/**
	 * 得到满足条件的成员
	 * @param fileterName
	 * @param fileterSex
	 * @param filterBirthday
	 * @param filterIdCardNo
	 * @return
	 */
	public List<Member> getMembersByConditions(String fileterName,
			String fileterSex,
			String filterBirthday,
			String filterIdCardNo){
		// The four filter values go to the DAO in this order, and it decides how empty or null
		// filters are matched.
		return dao.getMembersByConditions(fileterName, fileterSex,filterBirthday,filterIdCardNo);
	}
	/**
	 * 得到一个行动的所有成员
	 * @param actionId
	 * @return
	 */
	public List<Member> getActionMembers(int actionId){
		return dao.getActionMembers(actionId);
	}
	/**
	 * 获得一个成员信息
	 * @param memberId
	 * @return
	 */
	public Member getMember(int memberId){
		return dao.getMember(memberId);
	}
	
	/**
	 * 删除一个成员
	 * @param memberId
	 * @return
	 */
	public Boolean deleteMember(int memberId){
		// The member is loaded before deletion to keep its image path. An unknown id returns
		// false.
		Member mem=dao.getMember(memberId);
		if(mem==null){
			return false;
		}
		
		// A failed row delete returns false and keeps the image file.
		if(!dao.deleteMember(memberId)){
			return false;
		}
		
		// A null or empty path skips file removal. Any error while deleting the file is ignored,
		// so true means only that the row was deleted.
		if(mem.getImage()!=null&&mem.getImage().length()>0){
			try{
				File file=new File(mem.getImage());
				if(file.exists()){
					file.delete();
				}
			}catch(Exception ex){
				;
			}
		}
		return true;
	}
	/**
	 * 插入一个成员
	 * @param mem
	 * @return
	 */
	public Boolean insertMember(Member mem){
		return dao.insertMember(mem);
	}
	
	/**
	 * 更新一个成员
	 * @param mem
	 * @return
	 */
	public Boolean updateMember(Member mem){
		return dao.updateMember(mem);
	}
	
}
