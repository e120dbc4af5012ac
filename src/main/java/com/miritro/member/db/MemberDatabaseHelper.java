/*
 * Manages the main member SQLite file, which holds three tables: scret_no entries keyed by card
 * number, cached card rows, and merchant_info read flags used by MerchantInfoDB. onCreate builds
 * the version 3 schema directly, and onUpgrade applies each missing step so older installs reach
 * the same schema. Card inserts flatten the template face and merchant name into columns. The card
 * queries use a null projection and read fields by table position.
 */
package com.miritro.member.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritro.member.model.Card;
import com.miritro.member.model.CardTemplate;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.ScretNO;

import java.util.ArrayList;
import java.util.List;

public class MemberDatabaseHelper extends SQLiteOpenHelper {
    private static final String        DB_NAME = "ekamen.sqlite";
    private static final String     TABLE_CARD = "card";
    private static final String   TABLE_SCRETNO = "scret_no";
    /**
     * onCreate and onUpgrade must produce the same tables for this version, since fresh installs
     * run only onCreate.
     */
    private static final int           VERSION = 3;

    public MemberDatabaseHelper(Context ctx){
        super(ctx, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("数据库更新");
        db.execSQL("create table "+TABLE_SCRETNO+"(id integer primary key autoincrement, " +
                       "card_no varchar(25), " +
                       "no varchar(25));");

        // Column positions are id 0, card_no 1, expire 2, balance 3, card_face 4, merchant_name 5
        // and card_type 6. The upgrade path appends card_type at the end, so index 6 matches for
        // both fresh and upgraded databases.
        db.execSQL("create table "+TABLE_CARD+"(id integer primary key autoincrement, " +
                        "card_no varchar(25), " +
                        "expire varchar(25), " +
                        "balance varchar(10), " +
                        "card_face varchar(100), " +
                        "merchant_name varchar(100), card_type varchar(20));"
        );
        // Fresh installs get merchant_info here, and upgraded installs get it from the version 3
        // step in onUpgrade.
        db.execSQL("create table merchant_info(id integer primary key autoincrement, " +
        "info_id integer(8), is_read varchar(2));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 逐级升级，跨版本升级时每一步都执行
        if(oldVersion<2 && newVersion>=2){
            // Both checks are independent ifs, so an upgrade from 1 to 3 first adds card_type and
            // then creates merchant_info.
            db.execSQL("alter table "+TABLE_CARD+" add column  card_type"+" varchar(20)");
        }
        if(oldVersion<3 && newVersion>=3){
            db.execSQL("create table merchant_info(id integer primary key autoincrement, " +
                    "info_id integer(8), is_read varchar(2));");
        }
    }
    /**
     * 添加SCRET_NO
     * @param sn
     * @return 添加的行ID
     */
    public long insertScretNO(ScretNO sn){
        ContentValues cv=new ContentValues();
        cv.put("card_no",sn.getCardNO());
        cv.put("no", sn.getNo());
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return getWritableDatabase().insert(TABLE_SCRETNO, null,cv);
    }
    /**
     * 获得SCRET_NO
     */
    public List<ScretNO> queryScretNO(String cardNO){
        List<ScretNO> list = new ArrayList<ScretNO>();
        // The card number is bound as a selection argument, and every matching row becomes one
        // ScretNO.
        Cursor cursor = getReadableDatabase().query(TABLE_SCRETNO,
                                                    new String[]{"id","card_no","no"}, "card_no=?", new String[]{cardNO}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ScretNO sn = new ScretNO();
                sn.setId(cursor.getInt(0));
                sn.setCardNO(cursor.getString(1));
                sn.setNo(cursor.getString(2));
                list.add(sn);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public long deleteScretNO(String cardNO){
        // Removes every entry for the card and returns how many rows went.
        return getWritableDatabase().delete(TABLE_SCRETNO, "card_no=?", new String[]{cardNO});
    }
    public long deleteScretNOByNO(String no){
        return getWritableDatabase().delete(TABLE_SCRETNO, "no=?", new String[]{no});
    }


    public long insertCard(Card card){
        ContentValues cv = new ContentValues();
        cv.put("card_no", card.getCardNo());
        cv.put("expire", card.getExpire());
        // Balance is stored as text, for example 12.5 becomes "12.5", and the queries turn it back
        // with Double.parseDouble.
        cv.put("balance", Double.toString(card.getBalance()));
        cv.put("card_face", card.getCardTemplate().getCardFace());
        cv.put("merchant_name", card.getMerchant().getName());
        cv.put("card_type",card.getType());
        return getWritableDatabase().insert(TABLE_CARD, null, cv);
    }
    public long deleteCardAll(){
        return getWritableDatabase().delete(TABLE_CARD, null, null);
    }
    public List<Card> queryAllCard(){
        List<Card> list = new ArrayList<Card>();
        // A null projection returns all columns in table order, which is why the reads start at
        // index 1 and skip id.
        Cursor cursor = getReadableDatabase().query(TABLE_CARD, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Card card = new Card();
                card.setCardNo(cursor.getString(1));
                card.setExpire(cursor.getString(2));
                // A null or non-numeric balance text would throw here and abort the whole listing.
                card.setBalance(Double.parseDouble(cursor.getString(3)));
                CardTemplate ct = new CardTemplate();
                ct.setCardFace(cursor.getString(4));
                card.setCardTemplate(ct);
                Merchant mer = new Merchant();
                mer.setName(cursor.getString(5));
                card.setMerchant(mer);
                card.setType(cursor.getString(6));
                list.add(card);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
    /**
     * Returns an empty Card instead of null when no row matches, uses only the first match, and
     * does not read card_type.
     */
    public Card  queryCard(String cardNO){
        Card card = new Card();
        Cursor cursor = getReadableDatabase().query(TABLE_CARD, null, "card_no=?", new String[]{cardNO}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                card.setCardNo(cursor.getString(1));
                card.setExpire(cursor.getString(2));
                card.setBalance(Double.parseDouble(cursor.getString(3)));
                CardTemplate ct = new CardTemplate();
                ct.setCardFace(cursor.getString(4));
                card.setCardTemplate(ct);
                Merchant mer = new Merchant();
                mer.setName(cursor.getString(5));
                card.setMerchant(mer);
            }
        } finally {
            cursor.close();
        }
        return card;
    }
}
