/*
 * Stores recharge records in their own SQLite file with a single table. insert writes each
 * RechargeRecord as one row and copies the merchant's name and logo into plain columns. query
 * reads all rows back in a fixed column order, giving each record a new Merchant. delete empties
 * the table. The schema is version 1 with an empty onUpgrade.
 */
package com.miritro.member.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritro.member.model.Merchant;
import com.miritro.member.model.RechargeRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库充值记录
 *
 */
public  class RechargeDatabaseHelper extends SQLiteOpenHelper {
    /**
     * A separate file from the consumption and member databases, so this table has its own version
     * number.
     */
    private static final String        DB_NAME = "ekamen1.sqlite";
    private static final String      TABEL_NAME="rechargeRecordTable";
    /**
     * onUpgrade does nothing, so raising this version would leave the existing table as it is.
     */
    private static final int           VERSION = 1;

    public RechargeDatabaseHelper(Context context) {
        super(context,DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql="create table rechargeRecordTable" +
                "(id integer primary key autoincrement, " +
                        "data varchar(25)," +
                        "time varchar(25)," +
                        "cardNo varchar(25)," +
                        "merchantId int(25)," +
                        "rechargeType varchar(25)," +
                        "amount double(25)," +
                        "giveAmount double(25)," +
                        "discount double(25)," +
                        "balance double(25)," +
                        "merchant_name varchar(40)," +
                        "payMethod varchar(25)," +
                        "merchant_logo varchar(40)" +
                        ");)";
        // The date goes into the column named data. Monetary fields and discount are declared
        // double, and merchantId is an integer.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    //插入
    public void insert(List<RechargeRecord> list){
        // Inserts one row per record with no transaction, so a record with a null merchant throws
        // after the earlier rows are already stored.
        for(int i=0;i<list.size();i++){
            RechargeRecord rr=list.get(i);
            ContentValues cv=new ContentValues();//内部可以存储一些基本类型数据的键值对
            cv.put("data",rr.getDate());
            cv.put("time",rr.getTime());
            cv.put("cardNo",rr.getCardNo());//键，值
            cv.put("merchantId",	rr.getMerchantId());
            cv.put("rechargeType",	rr.getRechargeType());
            cv.put("amount",	rr.getAmount());
            cv.put("giveAmount",	rr.getGiveAmount());
            cv.put("discount",	rr.getDiscount());
            cv.put("balance",	rr.getBalance());
            cv.put("merchant_name", rr.getMerchant().getName());
            cv.put("payMethod",	rr.getPayMethod());
            cv.put("merchant_logo", rr.getMerchant().getLogo());

            getWritableDatabase().insert(TABEL_NAME,null,cv);
        }
    }
    //查询
    public List<RechargeRecord> query(){
        List<RechargeRecord>list=new ArrayList<RechargeRecord>();
        // The projection fixes the indexes read below: merchantId is 3, discount is 7, payMethod
        // is 10 and merchant_logo is 11. Changing the array order requires renumbering the
        // getters.
        Cursor cursor=getReadableDatabase().query(TABEL_NAME,
                new String[]{"data","time","cardNo","merchantId","rechargeType"
                        ,"amount","giveAmount","discount","balance","merchant_name","payMethod","merchant_logo"},
                null,null,null,null,null);
        try{
            while(cursor.moveToNext()){
                RechargeRecord  rr=new RechargeRecord();
                // The Merchant must exist before the name and logo columns are copied into it.
                rr.setMerchant(new Merchant());
                rr.setDate(cursor.getString(0));
                rr.setTime(cursor.getString(1));
                rr.setCardNo(cursor.getString(2));
                rr.setMerchantId(cursor.getInt(3));
                rr.setRechargeType(cursor.getString(4));
                rr.setAmount(cursor.getDouble(5));
                rr.setGiveAmount(cursor.getDouble(6));
                rr.setDiscount(cursor.getDouble(7));
                rr.setBalance(cursor.getDouble(8));
                rr.getMerchant().setName(cursor.getString(9));
                rr.setPayMethod(cursor.getString(10));
                rr.getMerchant().setLogo(cursor.getString(11));
                list.add(rr);
            }
        }finally {
            // Closed in finally so the cursor is released even if a column read fails.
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
