/*
 * Reads and writes rows of the Action table and, on delete, also clears rows that share the same
 * ActionId in the related tables. Every method opens its own database handle through the SQLAgent
 * field, runs one query or one transaction, and closes the cursor and handle before it returns, on
 * the normal path and in the catch. Exceptions raised in the try blocks do not escape: readers
 * turn them into null and writers into false. Writes commit only after the insert id or the
 * affected row count shows that the change took effect; otherwise the transaction is ended
 * unmarked and rolled back.
 */
package com.dorvotor.android.traveller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotor.android.traveller.dao.database.SQLAgent;
import com.dorvotor.android.traveller.models.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作Action表的DAO对象
 * */
public class ActionDAO {
    /**
     * SQLAgent对象，是操作数据库的对象
     * */
    private SQLAgent sql = null;

    /**
     *构造函数，初始化sql
     */
    public ActionDAO(Context context){
        // Each DAO instance builds its own SQLAgent from the given context, and every method below
        // gets its database handles through it.
        this.sql = new SQLAgent(context);
    }

    /**
     * 获取action对象
     * @return 查询到的action对象列表
     * */
    public List<Action> getActions(){
        // The list is returned only when the whole scan succeeds. An Action table with no rows
        // gives an empty list, while any exception gives null, so callers must tell these two
        // cases apart.
        List<Action> actions = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Action singleAction = null;
        try{
            db = sql.getReadableDatabase();
            // There is no WHERE clause, so every Action row is loaded. There is also no ORDER BY,
            // so the rows come in whatever order SQLite yields.
            cursor = db.rawQuery("SELECT * FROM Action",null);
            while(cursor.moveToNext()){
                // Column positions are looked up by name on each row. If a column is missing,
                // getColumnIndex returns -1 and the getter throws, which the catch turns into a
                // null result.
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String departureDate = cursor.getString(cursor.getColumnIndex("DepartureDate"));
                String backHomeDate=cursor.getString(cursor.getColumnIndex("BackHomeDate"));
                String evaluation = cursor.getString(cursor.getColumnIndex("Evaluation"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                // ActionId is read from the row here, whereas getAction reuses its parameter.
                singleAction = new Action(actionId,name,description,departureDate,backHomeDate,evaluation,image);
                actions.add(singleAction);
            }
            cursor.close();
            db.close();
            return actions;
        }catch(Exception ex){
            // Either object can still be null if getReadableDatabase or rawQuery threw, which is
            // why both are checked before closing.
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
     * 获取一个Action对象
     * @param actionId 传入一个actionId
     * @return 返回actionId对应的Action对象
     * */
    public Action getAction(int actionId){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Action singleAction = null;

        try{
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Action WHERE ActionId = ?",new String[]{String.valueOf(actionId)});
            // The id is bound to the ? placeholder as a string. If no row matches, moveToFirst is
            // false and singleAction stays null, so a null result means either "not found" or
            // "failed".
            if(cursor.moveToFirst()){
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String departureDate = cursor.getString(cursor.getColumnIndex("DepartureDate"));
                String backHomeDate=cursor.getString(cursor.getColumnIndex("BackHomeDate"));
                String evaluation = cursor.getString(cursor.getColumnIndex("Evaluation"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                singleAction = new Action(actionId,name,description,departureDate,backHomeDate,evaluation,image);

            }
            cursor.close();
            db.close();
            return singleAction;
        }catch(Exception ex){
            if(cursor !=null && !cursor.isClosed()){
                cursor.close();
            }
            if(db != null && db.isOpen()){
                db.close();
            }
            return null;
        }
    }

    /**
     * 向Action表插入一条Action记录
     * @param dataAction 需要插入到Action表上的Action实体对象
     * @return 是否插入成功。如果有异常，直接返回false，如果没有异常，则根据插入操作
     * 的返回值来判断
     * */
    public Boolean insertAction(Action dataAction){
        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            // Only the six data columns are put; any column missing from ContentValues takes the
            // table's default. A null dataAction throws at the first getter, and the catch then
            // returns false.
            ContentValues values = new ContentValues();
            //ActionID不需要，因为是自增长类型的。
            values.put("Name", dataAction.getName());
            values.put("Description", dataAction.getDescription());
            values.put("DepartureDate", dataAction.getDepartureDate());
            values.put("BackHomeDate", dataAction.getBackHomeDate());
            values.put("Evaluation", dataAction.getEvaluation());
            values.put("Image", dataAction.getImage());

            // insert returns the new row id, or -1 when the insert fails. A negative result ends
            // the transaction without setTransactionSuccessful, so nothing is kept.
            long result = db.insert("Action", null, values);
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
            // Ending the transaction here without marking it successful discards any partial
            // write.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            return false;
        }
    }

    /**
     * 根据传入的参数专门从Action表中删除一条数据
     * 同时，也要删除所有与之相关联的数据，比如member，insurance等表中的数据。
     * @param actionId 策划项目的id
     * @return 是否删除成功。如果有异常，直接返回false，如果没有异常，则根据删除
     * 操作的返回值来判断
     * */
    public Boolean deleteAction(int actionId){
        SQLiteDatabase db= null;
        try{
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            //先从记录中删除
            int rows = db.delete("Action", "ActionId=?", new String[]{String.valueOf(actionId)});
            // Zero rows means no Action has this id. The transaction is ended unmarked and none of
            // the related tables is touched.
            if (rows == 0) {
                //如果不成功，直接返回。
                db.endTransaction();
                db.close();
                return false;
            } else {
                //如果删除成功，再删除所有相关表中的数据。
                db.delete("Member","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Trip","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Equipment","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Insurance","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Note","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Route","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Hotel","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("FineFood","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("ScenicSpot","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("SpecialtyProduct","ActionId=?",new String[]{String.valueOf(actionId)});
                db.delete("Spending","ActionId=?",new String[]{String.valueOf(actionId)});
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
    /**
     * 更新数据库中参数Action对象。
     * @param dataAction 需要更新数据库的Action对象。
     * @return 更新是否成功
     * */
    public Boolean updateAction(Action dataAction){
        SQLiteDatabase db = null;
        try{
            //获取对象
            db = sql.getWritableDatabase();
            //开启事务
            db.beginTransaction();
            //核心代码：
            //把需要更新的数据放入到ContentValues对象中。
            ContentValues contentValues = new ContentValues();
            // All six data columns are overwritten from the object, so a field left null on
            // dataAction is written as NULL rather than kept.
            contentValues.put("Name", dataAction.getName());
            contentValues.put("Description", dataAction.getDescription());
            contentValues.put("DepartureDate", dataAction.getDepartureDate());
            contentValues.put("BackHomeDate", dataAction.getBackHomeDate());
            contentValues.put("Evaluation", dataAction.getEvaluation());
            contentValues.put("Image", dataAction.getImage());
            int rows = db. update("Action", contentValues, "ActionId=?", new String[]{String.valueOf(dataAction.getActionId())});//新内容，条件语句为后面的，参数也为后面的问号里面的值。有了这个rows就是受影响的行。
            // The id appears only in the WHERE argument and is never changed. If no row has that
            // id, rows is 0 and the method returns false with nothing changed.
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
}
