/*
 * Loads, adds, changes and removes rows of the Insurance table, each tied to an action through its
 * ActionId column. Every method opens a handle through the SQLAgent field, uses one cursor or one
 * transaction, and closes what it opened before returning, including in the catch. The Premium
 * value moves between BigDecimal in the Insurance object and double in the database. Reads report
 * an exception as null and writes report it as false. A write is marked successful only after the
 * insert id or the affected row count confirms the change.
 */
package com.dorvotor.android.traveller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotor.android.traveller.dao.database.SQLAgent;
import com.dorvotor.android.traveller.models.Insurance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 操作Insurance表的DAO对象
 * */
public class InsuranceDAO {
    /**
     * SQLAgent对象，是操作数据库的对象
     * */
    private SQLAgent sql = null;

    /**
     *构造函数，初始化sql
     */
    public InsuranceDAO(Context context){
        // Each InsuranceDAO holds its own SQLAgent, built from the caller's context.
        this.sql = new SQLAgent(context);
    }
    /**
     * 根据参数actionId获得List多个Insurance对象
     * @param actionId 项目主键
     * @return 返回的insurance对象列表
     * */
    public List<Insurance> getActionInsurances(int actionId){
        // An action with no policies gives an empty list, while an exception anywhere in the scan
        // gives null.
        List<Insurance> insurances = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Insurance singleInsurance = null;
        try{
            db = sql.getReadableDatabase();
            // There is no ORDER BY here, unlike the equipment query, so the list comes back in
            // whatever order SQLite yields.
            cursor = db.rawQuery("SELECT * FROM Insurance WHERE ActionId = ?",new String[]{String.valueOf(actionId)});
            while(cursor.moveToNext()){
                int insuranceId = cursor.getInt(cursor.getColumnIndex("InsuranceId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String policyNumber = cursor.getString(cursor.getColumnIndex("PolicyNumber"));
                String applicant = cursor.getString(cursor.getColumnIndex("Applicant"));
                String insurant = cursor.getString(cursor.getColumnIndex("Insurant"));
                // StartTime and EndTime stay plain strings; nothing here parses or compares them.
                String startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                String endTime = cursor.getString(cursor.getColumnIndex("EndTime"));
                // The double is turned into a BigDecimal through its shortest decimal text, so a
                // stored 120.5 becomes BigDecimal 120.5.
                BigDecimal premium = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Premium")));
                String company = cursor.getString(cursor.getColumnIndex("Company"));
                String tel = cursor.getString(cursor.getColumnIndex("Tel"));
                // actionId is the method parameter, which matches the row because of the WHERE
                // clause.
                singleInsurance = new Insurance(insuranceId,actionId,name,policyNumber,applicant,insurant,startTime,endTime,premium,company,tel);
                insurances.add(singleInsurance);
            }
            cursor.close();
            db.close();
            return insurances;
        }catch(Exception ex){
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            if(db != null && db.isOpen()){
                db.close();
            }
            return null;
        }
    }

    /**
     * 根据参数insuranceId查找数据库并返回一个Insurance对象
     * @param insuranceId 保险的标识号，主键
     * @return 根据insuranceId，从数据库中查询到的insurance对象
     * */
    public Insurance getInsurance(int insuranceId){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Insurance singleInsurance = null;

        try{
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Insurance WHERE InsuranceId = ?",new String[]{String.valueOf(insuranceId)});
            // When no row has this id, moveToFirst is false and singleInsurance stays null. The
            // caller sees the same null as for a failed query.
            if(cursor.moveToFirst()){
                // ActionId is taken from the row, since only the insurance id was given.
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String policyNumber = cursor.getString(cursor.getColumnIndex("PolicyNumber"));
                String applicant = cursor.getString(cursor.getColumnIndex("Applicant"));
                String insurant = cursor.getString(cursor.getColumnIndex("Insurant"));
                String startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                String endTime = cursor.getString(cursor.getColumnIndex("EndTime"));
                BigDecimal premium = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Premium")));
                String company = cursor.getString(cursor.getColumnIndex("Company"));
                String tel = cursor.getString(cursor.getColumnIndex("Tel"));
                singleInsurance = new Insurance(insuranceId,actionId,name,policyNumber,applicant,insurant,startTime,endTime,premium,company,tel);
            }
            cursor.close();
            db.close();
            return singleInsurance;
        }catch(Exception ex){
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            if(db != null && db.isOpen()){
                db.close();
            }
            return null;
        }
    }

    /**
     * 插入一条记录到数据库
     * @param dataInsurance 一个Insurance对象
     * @return 是否插入成功
     * */
    public Boolean insertInsurance(Insurance dataInsurance){
        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // ActionId links the new policy to its action. InsuranceId is not put, so its value is
            // left to the database.
            values.put("ActionId", dataInsurance.getActionId());
            values.put("Name", dataInsurance.getName());
            values.put("PolicyNumber", dataInsurance.getPolicyNumber());
            values.put("Applicant", dataInsurance.getApplicant());
            values.put("Insurant", dataInsurance.getInsurant());
            values.put("StartTime", dataInsurance.getStartTime());
            values.put("EndTime", dataInsurance.getEndTime());
            // The premium is stored as a double, so it is rounded to the nearest double. A null
            // premium throws here, and the catch returns false.
            values.put("Premium", dataInsurance.getPremium().doubleValue());
            values.put("Company", dataInsurance.getCompany());
            values.put("Tel", dataInsurance.getTel());

            // insert gives -1 on failure. The transaction is then ended without being marked
            // successful, so nothing is kept.
            long result = db.insert("Insurance", null, values);
            if (result < 0) {
                db.endTransaction();
                db.close();
                return false;
            }

            //设定事务为成功
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return true;
        } catch (Exception ex) {
            // Ending the transaction unmarked here rolls back any partial write.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            return false;
        }
    }
    /**
     * 根据传入的insurance对象，更新数据库中的数据
     * @param dataInsurance 需要更新到数据库的Insurance对象
     * @return 更新是否成功
     * */
    public Boolean updateInsurance(Insurance dataInsurance){
        SQLiteDatabase db = null;
        try{
            //获取对象
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            //核心代码：
            //把需要更新的数据放入到ContentValues对象中。
            ContentValues contentValues = new ContentValues();
            // ActionId is overwritten too, so an object carrying another actionId reassigns this
            // policy to that action. Any null field is written as NULL.
            contentValues.put("ActionId", dataInsurance.getActionId());
            contentValues.put("Name", dataInsurance.getName());
            contentValues.put("PolicyNumber", dataInsurance.getPolicyNumber());
            contentValues.put("Applicant", dataInsurance.getApplicant());
            contentValues.put("Insurant", dataInsurance.getInsurant());
            contentValues.put("StartTime", dataInsurance.getStartTime());
            contentValues.put("EndTime", dataInsurance.getEndTime());
            contentValues.put("Premium", dataInsurance.getPremium().doubleValue());
            contentValues.put("Company", dataInsurance.getCompany());
            contentValues.put("Tel", dataInsurance.getTel());
            // The row is chosen by the object's InsuranceId, which the update itself never
            // changes.
            int rows = db. update("Insurance", contentValues, "InsuranceId=?", new String[]{String.valueOf(dataInsurance.getInsuranceId())});//新内容，条件语句为后面的，参数也为后面的问号里面的值。有了这个rows就是受影响的行。
            // Zero rows means no policy has that id. The transaction is ended unmarked and false
            // is returned.
            if (rows <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        }catch (Exception e){
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            return false;
        }
    }

    /**
     * 根据传入的insuranceId，删除数据库指定的那条记录
     * @param insuranceId 主键id
     * @return 删除是否成功
     * */
    public Boolean deleteInsurance(int insuranceId){
        SQLiteDatabase db= null;
        try{
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            //先从记录中删除
            int rows = db.delete("Insurance", "InsuranceId=?", new String[]{String.valueOf(insuranceId)});
            // Only the one Insurance row is deleted. Zero rows means the id was not present, so
            // the method returns false without committing.
            if (rows == 0) {
                //如果不成功，直接返回。
                db.endTransaction();
                db.close();
                return false;
            } else {
                //设定事务为成功，并关闭数据库
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        }catch (Exception ex){
            //如果有异常
            if(db != null && db.isOpen()){
                //将事务结束掉
                db.endTransaction();
                db.close();
            }
            return false;
        }
    }
}
