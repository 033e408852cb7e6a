/*
 * Loads, adds, changes and removes rows of the Equipment table, where each row is linked to an
 * action through its ActionId column. Each method opens a handle through the SQLAgent field, works
 * with one cursor or one transaction, and closes everything before returning. Price and Amount are
 * BigDecimal in the Equipment object but pass through double on the way into and out of the
 * database. Reads give null on an exception and writes give false. A write commits only when the
 * insert id or row count confirms it.
 */
package com.dorvotor.android.traveller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotor.android.traveller.dao.database.SQLAgent;
import com.dorvotor.android.traveller.models.Equipment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 操作Equipment表的DAO对象
 * */
public class EquipmentDAO {

    /**
     * SQLAgent对象，是操作数据库的对象
     * */
    private SQLAgent sql = null;

    /**
     *构造函数，初始化sql
     */
    public EquipmentDAO(Context context){
        // Each EquipmentDAO gets its own SQLAgent, built from the caller's context.
        this.sql = new SQLAgent(context);
    }

    /**
     * 根据参数actionId获得List多个Equipment对象
     * @param actionId 项目主键
     * @return 返回的Equipment对象列表
     * */
    public List<Equipment> getActionEquipments(int actionId){
        // An action with no equipment yields an empty list. Null is reserved for an exception
        // during the query or the mapping.
        List<Equipment> equipments = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Equipment singleEquipment = null;
        try{
            db = sql.getReadableDatabase();
            //?参数代表actionId，结果按EquipmentId排序。
            cursor = db.rawQuery("SELECT * FROM Equipment WHERE ActionId = ? ORDER BY EquipmentId",new String[]{String.valueOf(actionId)});
            while(cursor.moveToNext()){
                int equipmentId = cursor.getInt(cursor.getColumnIndex("EquipmentId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String specModel = cursor.getString(cursor.getColumnIndex("SpecModel"));
                String brand = cursor.getString(cursor.getColumnIndex("Brand"));
                // Price comes back as a double, and BigDecimal.valueOf uses that double's shortest
                // decimal text. So a stored 19.99 becomes BigDecimal 19.99, not the long binary
                // expansion that new BigDecimal(double) would give.
                BigDecimal price = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Price")));
                int quantity = cursor.getInt(cursor.getColumnIndex("Quantity"));
                // Amount is taken as stored; nothing here recomputes it from Price times Quantity.
                BigDecimal amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Amount")));
                String purchaseLocation = cursor.getString(cursor.getColumnIndex("PurchaseLocation"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                // actionId here is the method parameter, which equals the row's ActionId because
                // of the WHERE clause.
                singleEquipment = new Equipment(equipmentId,actionId,name,specModel,brand,price,quantity,amount,purchaseLocation,image);
                equipments.add(singleEquipment);
            }
            cursor.close();
            db.close();
            return equipments;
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
     * 根据参数equipmentId查找数据库并返回一个Equipment对象
     * @param equipmentId 装备的标识号，主键
     * @return 根据equipmentId，从数据库中查询到的Equipment对象
     * */
    public Equipment getEquipment(int equipmentId){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Equipment singleEquipment = null;

        try{
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Equipment WHERE EquipmentId = ?",new String[]{String.valueOf(equipmentId)});
            // moveToFirst returns false when no row has this id, which leaves singleEquipment
            // null. A null result therefore covers both "not found" and "failed".
            if(cursor.moveToFirst()){
                // Here ActionId must be read from the row, because only the equipment id is known.
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String specModel = cursor.getString(cursor.getColumnIndex("SpecModel"));
                String brand = cursor.getString(cursor.getColumnIndex("Brand"));
                BigDecimal price = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Price")));
                int quantity = cursor.getInt(cursor.getColumnIndex("Quantity"));
                BigDecimal amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Amount")));
                String purchaseLocation = cursor.getString(cursor.getColumnIndex("PurchaseLocation"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                singleEquipment = new Equipment(equipmentId,actionId,name,specModel,brand,price,quantity,amount,purchaseLocation,image);
            }
            cursor.close();
            db.close();
            return singleEquipment;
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
     * @param dataEquipment 一个Equipment对象
     * @return 是否插入成功
     * */
    public Boolean insertEquipment(Equipment dataEquipment){
        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // ActionId is written so that the row is tied to its action. EquipmentId is not put,
            // so its value is left to the database.
            values.put("ActionId", dataEquipment.getActionId());
            values.put("Name", dataEquipment.getName());
            values.put("SpecModel", dataEquipment.getSpecModel());
            values.put("Brand", dataEquipment.getBrand());
            // doubleValue turns the BigDecimal into a double for storage, rounding any digits a
            // double cannot hold. A null price or amount throws here, and the catch returns false.
            values.put("Price", dataEquipment.getPrice().doubleValue());
            values.put("Quantity", dataEquipment.getQuantity());
            values.put("Amount", dataEquipment.getAmount().doubleValue());
            values.put("PurchaseLocation", dataEquipment.getPurchaseLocation());
            values.put("Image", dataEquipment.getImage());

            // -1 means the insert failed. Ending the transaction without setTransactionSuccessful
            // rolls it back.
            long result = db.insert("Equipment", null, values);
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
            // The transaction is ended unmarked, which discards any partial write.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            return false;
        }
    }

    /**
     * 根据传入的equipment对象，更新数据库中的数据
     * @param dataEquipment 需要更新到数据库的Equipment对象
     * @return 更新是否成功
     * */
    public Boolean updateEquipment(Equipment dataEquipment){
        SQLiteDatabase db = null;
        try{
            //获取对象
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            //核心代码：
            //把需要更新的数据放入到ContentValues对象中。
            ContentValues contentValues = new ContentValues();
            // ActionId is rewritten as well, so passing an object with a different actionId moves
            // this equipment to that action.
            contentValues.put("ActionId", dataEquipment.getActionId());
            contentValues.put("Name", dataEquipment.getName());
            contentValues.put("SpecModel", dataEquipment.getSpecModel());
            contentValues.put("Brand", dataEquipment.getBrand());
            contentValues.put("Price", dataEquipment.getPrice().doubleValue());
            contentValues.put("Quantity", dataEquipment.getQuantity());
            contentValues.put("Amount", dataEquipment.getAmount().doubleValue());
            contentValues.put("PurchaseLocation", dataEquipment.getPurchaseLocation());
            contentValues.put("Image", dataEquipment.getImage());
            // The WHERE uses the object's EquipmentId, so the id itself is never changed by an
            // update.
            int rows = db. update("Equipment", contentValues, "EquipmentId=?", new String[]{String.valueOf(dataEquipment.getEquipmentId())});//新内容，条件语句为后面的，参数也为后面的问号里面的值。有了这个rows就是受影响的行。
            // rows is 0 when no equipment has that id. The transaction is then ended unmarked and
            // false is returned.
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
     * 根据传入的eqiupmentId，删除数据库指定的那条记录
     * @param equipmentId 主键id
     * @return 删除是否成功
     * */
    public Boolean deleteEquipment(int equipmentId){
        SQLiteDatabase db= null;
        try{
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            //先从记录中删除
            int rows = db.delete("Equipment", "EquipmentId=?", new String[]{String.valueOf(equipmentId)});
            // Only this one Equipment row is removed and no other table is touched. Zero rows
            // means the id did not exist.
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
