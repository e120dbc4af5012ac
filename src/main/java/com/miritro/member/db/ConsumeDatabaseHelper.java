/*
 * Stores consumption records in their own SQLite file with a single table. insert writes each
 * ConsumeRecord as one row and copies the merchant's name and logo into plain columns. query reads
 * every row back in a fixed column order and rebuilds records, each with a fresh Merchant. delete
 * clears the table. The schema is version 1 and onUpgrade does nothing.
 */
package com.miritro.member.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritro.member.model.ConsumeRecord;
import com.miritro.member.model.Merchant;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库消费记录
 *
 */
public  class ConsumeDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each helper in this package uses its own file name, so this table lives apart from the
     * member and recharge databases.
     */
    private static final String        DB_NAME = "ekamen2.sqlite";
    private static final String      TABEL_NAME="consumeTable";
    /**
     * onUpgrade is empty, so raising this number would not alter an existing table.
     */
    private static final int           VERSION = 1;

    public ConsumeDatabaseHelper(Context context) {
        super(context,DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql=
                "create table consumeTable(id integer primary key autoincrement, " +
                        "data varchar(25)," +
                        "time varchar(25)," +
                        "cardNo varchar(25)," +
                        "transNo varchar(25)," +
                        "receiptNo varchar(25)," +
                        "transType varchar(25)," +
                        "payMethod varchar(25)," +
                        "transAmt double(25)," +
                        "finalAmt double(25)," +
                        "merchant_name varchar(40)," +
                        "balance double(25)," +
                        "merchant_logo varchar(40)" +
                        ");)";
        // The record's date is stored in the column named data, and amounts and balance are
        // declared as double.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    //插入
    public void insert(List<ConsumeRecord> list){
        // Rows are inserted one call at a time with no enclosing transaction. Every record must
        // have a non-null merchant, or getMerchant().getName() throws partway through the list.
        for(int i=0;i<list.size();i++){
            ConsumeRecord cr=list.get(i);
            ContentValues cv=new ContentValues();//内部可以存储一些基本类型数据的键值对
            cv.put("data",cr.getDate());
            cv.put("time",cr.getTime());
            cv.put("cardNo",cr.getCardNo());//键，值
            cv.put("transNo",	cr.getTransNo());
            cv.put("receiptNo",	cr.getReceiptNo());
            cv.put("transType",	cr.getTransType());
            cv.put("payMethod",	cr.getPayMethod());
            cv.put("transAmt",	cr.getTransAmt());
            cv.put("finalAmt",	cr.getFinalAmt());
            cv.put("merchant_name", cr.getMerchant().getName());
            cv.put("balance",cr.getBalance());
            cv.put("merchant_logo", cr.getMerchant().getLogo());

            getWritableDatabase().insert(TABEL_NAME,null,cv);
        }
    }
    //查询
    public List<ConsumeRecord> query(){
        List<ConsumeRecord>list=new ArrayList<ConsumeRecord>();
        // The projection order fixes the cursor indexes used below: data is 0, transAmt is 7, and
        // merchant_logo is 11. Reordering this array means renumbering every getter.
        Cursor cursor=getReadableDatabase().query(TABEL_NAME,
                new String[]{"data","time","cardNo","transNo","receiptNo"
                        ,"transType","payMethod","transAmt","finalAmt","merchant_name","balance","merchant_logo"},
                null,null,null,null,null);
        try{
            while(cursor.moveToNext()){
                ConsumeRecord cr=new ConsumeRecord();
                // The Merchant is created first because the name and logo columns are written into
                // it, not into the record itself.
                cr.setMerchant(new Merchant());
                cr.setDate(cursor.getString(0));
                cr.setTime(cursor.getString(1));
                cr.setCardNo(cursor.getString(2));
                cr.setTransNo(cursor.getString(3));
                cr.setReceiptNo(cursor.getString(4));
                cr.setTransType(cursor.getString(5));
                cr.setPayMethod(cursor.getString(6));
                cr.setTransAmt(cursor.getDouble(7));
                cr.setFinalAmt(cursor.getDouble(8));
                cr.getMerchant().setName(cursor.getString(9));
                cr.setBalance(cursor.getDouble(10));
                cr.getMerchant().setLogo(cursor.getString(11));
                list.add(cr);
            }
        }finally {
            // Closing in finally releases the cursor even if a column read throws.
            cursor.close();
        }
        return list;
    }
    //删除
    public void delete(){
        //删除表中的所有数据
        getWritableDatabase().delete(TABEL_NAME,null,null);
    }
}
