/*
 * Reads and writes rows of the Member table through a database handle obtained from SQLAgent,
 * turning each row into a Member and each Member back into column values. Every method opens its
 * own database connection and closes it before returning, so no connection or cursor is held
 * between calls and the methods can be called in any order. Read methods return an empty list when
 * nothing matches and null when the query throws. Write methods run inside a transaction that is
 * committed only when the affected-row count or row id shows success, and they report the outcome
 * as true or false.
 */
package com.dorvotor.android.traveller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotor.android.traveller.dao.database.SQLAgent;
import com.dorvotor.android.traveller.models.Member;

import java.util.ArrayList;
import java.util.List;

public class MemberDAO {
	/**
	 * Helper created once per DAO in the constructor and used by every method to open a readable
	 * or writable database.
	 */
	private SQLAgent sql = null;
	
	public MemberDAO(Context context){
		sql = new SQLAgent(context);
	}
	/**
	 * Loads every member attached to the given action; actionId is bound as a string parameter,
	 * and the same value is passed into each Member instead of being read back from the row.
	 */
	public List<Member> getActionMembers(int actionId){
		List<Member> members = new ArrayList<Member>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = sql.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM Member WHERE ActionId = ?", new String[] { String.valueOf(actionId) });
			// moveToNext starts before the first row, so an action with no members leaves the loop
			// at once and the empty list is returned.
			while(cursor.moveToNext()){
				int memberId = cursor.getInt(cursor.getColumnIndex("MemberId"));
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				String sex = cursor.getString(cursor.getColumnIndex("Sex"));
				String birthday = cursor.getString(cursor.getColumnIndex("Birthday"));
				String identityCardNumber = cursor.getString(cursor.getColumnIndex("IdentityCardNumber"));
				String healthInfo = cursor.getString(cursor.getColumnIndex("HealthInfo"));
				String image = cursor.getString(cursor.getColumnIndex("Image"));
				Member member = new Member(memberId, actionId, name, sex, birthday, identityCardNumber, healthInfo, image);
				members.add(member);
			}
			cursor.close();
			db.close();
			return members;
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
			try {
				return null;
			} catch (Exception e1) {
				return null;
			}
		}
	}
	/**
	 * Lists distinct people across all actions: DISTINCT over name, sex, birthday and identity
	 * card number collapses a person who joined three actions into one entry.
	 */
	public List<Member> getAllMembers(){
		List<Member> members = new ArrayList<Member>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = sql.getReadableDatabase();
			cursor = db.rawQuery("SELECT DISTINCT Name, Sex, Birthday, IdentityCardNumber FROM Member", null);
			while(cursor.moveToNext()){
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				String sex = cursor.getString(cursor.getColumnIndex("Sex"));
				String birthday = cursor.getString(cursor.getColumnIndex("Birthday"));
				String identityCardNumber = cursor.getString(cursor.getColumnIndex("IdentityCardNumber"));
				// Rows carry no id, action, health info or image, so those fields are filled with
				// 0 and empty strings; such a Member cannot be used to look up or update a stored
				// row.
				Member member = new Member(0, 0, name, sex, birthday, identityCardNumber, "", "");
				members.add(member);
			}
			cursor.close();
			db.close();
			return members;
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
			try {
				return null;
			} catch (Exception e1) {
				return null;
			}
		}
	}
	/**
	 * Searches members by any combination of the four fields; a null or empty argument drops that
	 * filter.
	 */
	public List<Member> getMembersByConditions(String name, String sex, String birthday, String identityCardNumber){
		String sql_query_string = "SELECT * FROM Member";
		String where = "";
		// values bound to the ? placeholders, in order
		List<String> args = new ArrayList<String>();
		// Each present filter adds a parenthesised clause, prefixed with AND only when an earlier
		// clause exists, and pushes its value onto args so placeholders and values stay in the
		// same order.
		if(name != null && name.length() > 0){
			if(where != null && where.length() > 0){
				where += " AND ";
			}
			where += "(Name = ?)";
			args.add(name);
		}
		if(sex != null && sex.length() > 0){
			if(where != null && where.length() > 0){
				where += " AND ";
			}
			where += "(Sex = ?)";
			args.add(sex);
		}
		if(birthday != null && birthday.length() > 0){
			if(where != null && where.length() > 0){
				where += " AND ";
			}
			where += "(Birthday = ?)";
			args.add(birthday);
		}
		if(identityCardNumber != null && identityCardNumber.length() > 0){
			if(where != null && where.length() > 0){
				where += " AND ";
			}
			where += "(IdentityCardNumber = ?)";
			args.add(identityCardNumber);
		}
		// For example name "Li" and sex "F" with the rest empty gives SELECT * FROM Member WHERE
		// (Name = ?) AND (Sex = ?) ORDER BY MemberId with args ["Li", "F"]; with all four empty no
		// WHERE is added and every member is returned.
		if(where != null && where.length() > 0){
			sql_query_string += " WHERE " + where;
		}
		sql_query_string += " ORDER BY MemberId";
		List<Member> members = new ArrayList<Member>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = sql.getReadableDatabase();
			cursor = db.rawQuery(sql_query_string, args.toArray(new String[0]));
			while(cursor.moveToNext()){
				int memberId = cursor.getInt(cursor.getColumnIndex("MemberId"));
				int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
				// The parameters are reused here to hold each row's values; the filters were
				// already bound into the query, so overwriting them does not change what is
				// selected.
				name = cursor.getString(cursor.getColumnIndex("Name"));
				sex = cursor.getString(cursor.getColumnIndex("Sex"));
				birthday = cursor.getString(cursor.getColumnIndex("Birthday"));
				identityCardNumber = cursor.getString(cursor.getColumnIndex("IdentityCardNumber"));
				String healthInfo = cursor.getString(cursor.getColumnIndex("HealthInfo"));
				String image = cursor.getString(cursor.getColumnIndex("Image"));
				Member member = new Member(memberId, actionId, name, sex, birthday, identityCardNumber, healthInfo, image);
				members.add(member);
			}
			cursor.close();
			db.close();
			return members;
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
			try {
				return null;
			} catch (Exception e1) {
				return null;
			}
		}
	}
	/**
	 * Looks up a single member by id and returns null both when no row has that id and when the
	 * query fails.
	 */
	public Member getMember(int memberId){
		Member member = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = sql.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM Member WHERE MemberId = ?", new String[] {String.valueOf(memberId)});
			// Only the first row is read; moveToFirst is false for an empty result, leaving member
			// null.
			if(cursor.moveToFirst()){
				int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				String sex = cursor.getString(cursor.getColumnIndex("Sex"));
				String birthday = cursor.getString(cursor.getColumnIndex("Birthday"));
				String identityCardNumber = cursor.getString(cursor.getColumnIndex("IdentityCardNumber"));
				String healthInfo = cursor.getString(cursor.getColumnIndex("HealthInfo"));
				String image = cursor.getString(cursor.getColumnIndex("Image"));
				member = new Member(memberId, actionId, name, sex, birthday, identityCardNumber, healthInfo, image);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
			member = null;
		}
		return member;
	}
	/**
	 * Deletes the member with the given id inside a transaction.
	 */
	public Boolean deleteMember(int memberId) {
		SQLiteDatabase db = null;
		try {
			db = sql.getWritableDatabase();
			db.beginTransaction();
			long i = db.delete("Member", "MemberId=?", new String[] { String.valueOf(memberId) });
			// Zero deleted rows means the id did not exist; the transaction ends without being
			// marked successful and false is returned.
			if (i == 0) {
				db.endTransaction();
				db.close();
				return false;
			} else {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
			return false;
		}
	}
	/**
	 * Stores the member as a new row; MemberId is not put into the values, so the id comes from
	 * the table rather than from the Member passed in.
	 */
	public Boolean insertMember(Member member){
		SQLiteDatabase db = null;
		try {
			db = sql.getWritableDatabase();
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put("ActionId", member.getActionId());
			contentValues.put("Name", member.getName());
			contentValues.put("Sex", member.getSex());
			contentValues.put("Birthday", member.getBirthday());
			contentValues.put("IdentityCardNumber", member.getIdentityCardNumber());
			contentValues.put("HealthInfo", member.getHealthInfo());
			contentValues.put("Image", member.getImage());
			long i = db.insert("Member", null, contentValues);
			// insert returns -1 on failure and the new row id otherwise, so a negative value ends
			// the transaction uncommitted and reports false.
			if (i < 0) {
				db.endTransaction();
				db.close();
				return false;
			} else {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			return false;
		}
	}
	/**
	 * Overwrites every stored column of the row whose MemberId matches member.getMemberId(),
	 * including ActionId, so the whole Member must be filled in, not only the changed fields.
	 */
	public Boolean updateMember(Member member){
		SQLiteDatabase db = null;
		try {
			db = sql.getWritableDatabase();
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put("ActionId", member.getActionId());
			contentValues.put("Name", member.getName());
			contentValues.put("Sex", member.getSex());
			contentValues.put("Birthday", member.getBirthday());
			contentValues.put("IdentityCardNumber", member.getIdentityCardNumber());
			contentValues.put("HealthInfo", member.getHealthInfo());
			contentValues.put("Image", member.getImage());
			
			int i = db.update("Member", contentValues, "MemberId=?",
					new String[] { String.valueOf(member.getMemberId()) });
			// update returns the number of matching rows; zero means no row had that id, and the
			// transaction is ended without commit.
			if (i <= 0) {
				db.endTransaction();
				db.close();
				return false;
			} else {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			return false;
		}
	}
}
