/*
 * Tracks read and unread state for merchant info items in the merchant_info table of the main
 * member database. insertMerchantInfo adds an id as unread ("0"), and updateMerchantInfoReadState
 * marks it read ("1"). The other methods answer whether an id is read, whether it exists, and
 * whether or how many unread items remain.
 */
package com.miritro.member.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 商家活动+商家公告
 */
public class MerchantInfoDB {
   /**
    * Owns its own MemberDatabaseHelper, so creating it makes sure the member database and its
    * merchant_info table exist.
    */
   private MemberDatabaseHelper db;
   private static final String TABLE_NAME="merchant_info";
    public MerchantInfoDB(Context context) {
        db=new MemberDatabaseHelper(context);
    }

    public MemberDatabaseHelper getDb() {
        return db;
    }

    public void setDb(MemberDatabaseHelper db) {
        this.db = db;
    }

    /**
     * There is no duplicate check, so inserting the same info_id twice yields two rows; callers
     * can use isExist first.
     */
    public long insertMerchantInfo(int  info_id){
        ContentValues values=new ContentValues();
        values.put("info_id", info_id);
        values.put("is_read", "0");//0未读,1已读
        return db.getWritableDatabase().insert(TABLE_NAME,null,values);
    }
    public long updateMerchantInfoReadState(int info_id){
        ContentValues values=new ContentValues();
        values.put("is_read", "1");
        // Marks every row with this info_id as read and returns the number of rows changed, which
        // is 0 for an unknown id.
        return db.getWritableDatabase().update(TABLE_NAME, values, "info_id=?", new String[]{info_id+""});
    }
    public boolean readMerchantInfoReadState(int info_id){
        Cursor cursor=db.getReadableDatabase().query(TABLE_NAME, new String[]{"id","info_id","is_read"}, "info_id=?", new String[]{info_id + ""}, null, null, null);
        try {
            if(cursor.moveToNext()){
                // is_read is stored as text, and getInt turns "1" into 1. Only the first matching
                // row is examined.
                int is_read=cursor.getInt(cursor.getColumnIndex("is_read"));
                if(is_read==1){
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * 判断info_id商家信息在数据库中是否存在
     * @return true存在
     */
    public boolean isExist(int info_id){
        // Autoincrement ids start at 1, so any matching row makes the id check true.
        Cursor cursor=db.getReadableDatabase().query(TABLE_NAME,new String[]{"id","info_id","is_read"},"info_id=?",new String[]{info_id+""},null,null,null);
        try {
            if(cursor.moveToNext()){
                 int id=cursor.getInt(cursor.getColumnIndex("id"));
                if(id>0){
                    //存在
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    public boolean isHaveNoReadInfo(){
          // True as soon as one row with is_read "0" exists; the rows themselves are not read.
          Cursor cursor=db.getReadableDatabase().query(TABLE_NAME,new String[]{"id","info_id","is_read"},"is_read=?",new String[]{"0"},null,null,null);
        try {
            if(cursor.moveToNext()){
                return true;
            }else{
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 获取未读的商家消息数量
     */
    public int countNoRead(){
        // count(*) returns one row aliased as count, and the fallback of 0 covers a cursor with no
        // row.
        Cursor cursor=db.getReadableDatabase().rawQuery("select count(*) count from "+TABLE_NAME+" where is_read=0", null);
        try {
            if(cursor.moveToNext()){
                return cursor.getInt(cursor.getColumnIndex("count"));
            }
          return 0;
        } finally {
            cursor.close();
        }
    }
}
