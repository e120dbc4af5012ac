/*
 * Checks the SQLite helpers against the Robolectric application: a card round trip through
 * MemberDatabaseHelper with its merchant and template fields, ScretNO rows kept per card number,
 * opening a hand-built version-1 database, MerchantInfoDB read flags with every cursor recorded to
 * check it gets closed, and the consume and recharge caches storing and clearing records.
 */
package com.miritro.member.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.miritro.member.model.Card;
import com.miritro.member.model.CardTemplate;
import com.miritro.member.model.ConsumeRecord;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.RechargeRecord;
import com.miritro.member.model.ScretNO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Fills only name and logo, the merchant fields the tests read back.
	 */
	private static Merchant merchant(String name, String logo) {
		Merchant merchant = new Merchant();
		merchant.setName(name);
		merchant.setLogo(logo);
		return merchant;
	}

	@Test
	public void cardsAndScretNumbers() {
		MemberDatabaseHelper db = new MemberDatabaseHelper(app);
		Card card = new Card();
		card.setCardNo("6225880112345678");
		card.setExpire("2027-01-01");
		card.setBalance(12.5);
		card.setType("s");
		card.setMerchant(merchant("茶馆", null));
		CardTemplate template = new CardTemplate();
		template.setCardFace("face.png");
		card.setCardTemplate(template);
		db.insertCard(card);
		Card back = db.queryAllCard().get(0);
		assertEquals("6225880112345678", back.getCardNo());
		assertEquals(12.5, back.getBalance(), 0);
		assertEquals("茶馆", back.getMerchant().getName());
		assertEquals("face.png", back.getCardTemplate().getCardFace());
		assertEquals("s", back.getType());
		// deleteCardAll returns the number of removed rows, here the single card inserted above.
		assertEquals(1, db.deleteCardAll());
		assertTrue(db.queryAllCard().isEmpty());

		// Card A gets numbers 1 and 2, card B gets number 3.
		for (String[] row : new String[][] {{"A", "1"}, {"A", "2"}, {"B", "3"}}) {
			ScretNO sn = new ScretNO();
			sn.setCardNO(row[0]);
			sn.setNo(row[1]);
			db.insertScretNO(sn);
		}
		assertEquals(2, db.queryScretNO("A").size());
		// Deleting by number removes only A's row 2, so the delete by card A then finds the one
		// row left, and B's row 3 stays untouched.
		assertEquals(1, db.deleteScretNOByNO("2"));
		assertEquals(1, db.deleteScretNO("A"));
		assertEquals("3", db.queryScretNO("B").get(0).getNo());
	}

	@Test
	public void versionOneDatabaseUpgradesKeepingCards() {
		// The database file is built by hand with a card table lacking the type column and closed
		// at version 1, so MemberDatabaseHelper has to bring this old file up to date when it
		// opens it.
		SQLiteDatabase old = app.openOrCreateDatabase("ekamen.sqlite", 0, null);
		old.execSQL("create table card(id integer primary key autoincrement, card_no varchar(25), expire varchar(25), "
				+ "balance varchar(10), card_face varchar(100), merchant_name varchar(100))");
		old.execSQL("insert into card(card_no, expire, balance, card_face, merchant_name) values (?, ?, ?, ?, ?)",
				new Object[] {"111", "2027-01-01", "3.0", "f", "店"});
		old.setVersion(1);
		old.close();
		MemberDatabaseHelper db = new MemberDatabaseHelper(app);
		List<Card> cards = db.queryAllCard();
		assertEquals("111", cards.get(0).getCardNo());
		// A card carried over from the old table reads back with a null type.
		assertNull(cards.get(0).getType());
		MerchantInfoDB infoDB = new MerchantInfoDB(app);
		// The merchant info table must also accept and find rows after the upgrade.
		infoDB.insertMerchantInfo(7);
		assertTrue(infoDB.isExist(7));
	}

	@Test
	public void merchantInfoReadState() {
		MerchantInfoDB db = new MerchantInfoDB(app);
		List<Cursor> cursors = new ArrayList<Cursor>();
		// Each cursor the database creates goes through this factory and is kept in the list, so
		// the loop at the end can check that every query closed its cursor.
		db.getDb().setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((d, driver, table, query) -> {
			cursors.add(new SQLiteCursor(driver, table, query));
			return cursors.get(cursors.size() - 1);
		}).build());
		assertFalse(db.isHaveNoReadInfo());
		db.insertMerchantInfo(1);
		db.insertMerchantInfo(2);
		// A new entry starts unread: two inserts give a count of 2, and marking entry 1 read
		// lowers it to 1.
		assertFalse(db.readMerchantInfoReadState(1));
		assertEquals(2, db.countNoRead());
		db.updateMerchantInfoReadState(1);
		assertTrue(db.readMerchantInfoReadState(1));
		assertEquals(1, db.countNoRead());
		db.updateMerchantInfoReadState(2);
		assertFalse(db.isHaveNoReadInfo());
		assertFalse(db.isExist(3));
		for (Cursor cursor : cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void consumptionAndRechargeCaches() {
		ConsumeDatabaseHelper consume = new ConsumeDatabaseHelper(app);
		ConsumeRecord cr = new ConsumeRecord();
		cr.setCardNo("111");
		cr.setFinalAmt(9.5);
		cr.setPayMethod("7");
		cr.setMerchant(merchant("茶馆", "logo.png"));
		consume.insert(Arrays.asList(cr));
		ConsumeRecord c = consume.query().get(0);
		assertEquals("111", c.getCardNo());
		assertEquals(9.5, c.getFinalAmt(), 0);
		assertEquals("7", c.getPayMethod());
		assertEquals("茶馆", c.getMerchant().getName());
		assertEquals("logo.png", c.getMerchant().getLogo());
		// delete() takes no argument and empties the whole cache, as the empty query after it
		// shows.
		consume.delete();
		assertTrue(consume.query().isEmpty());

		RechargeDatabaseHelper recharge = new RechargeDatabaseHelper(app);
		RechargeRecord rr = new RechargeRecord();
		rr.setCardNo("222");
		rr.setAmount(100);
		rr.setGiveAmount(10);
		rr.setMerchant(merchant("面包店", "b.png"));
		recharge.insert(Arrays.asList(rr));
		RechargeRecord r = recharge.query().get(0);
		assertEquals("222", r.getCardNo());
		assertEquals(10, r.getGiveAmount(), 0);
		assertEquals("面包店", r.getMerchant().getName());
		assertEquals("b.png", r.getMerchant().getLogo());
		recharge.delete();
		assertTrue(recharge.query().isEmpty());
	}
}
