/*
 * Checks the SQLite book and the in-memory table through their public calls. Types and
 * transactions are added, filtered with AND and OR bit masks, and types are renamed or merged. A
 * second instance then reopens the same file to show what was saved. The helper newer makes every
 * change prove that it moved the last-modified value forward. A second test checks that packed
 * dates use months counted from one.
 */
package tw.alrodor.woofdog.easycashaccount.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import tw.alrodor.woofdog.easycashaccount.AppRunner;

@RunWith(AppRunner.class)
public class DbTableTest {
	
	/**
	 * Joins each description directly to its type, with a space between entries, so "Lunch box" of
	 * type "Food" becomes "Lunch boxFood". An empty list gives "".
	 */
	private static String descriptions(Vector<DbTransaction> list) {
		String result = "";
		for (DbTransaction trans : list)
			result += trans.getDescription() + trans.getType() + " ";
		return result.trim();
	}
	
	/**
	 * Each call feeds the previous value in, so any change that leaves the last-modified value
	 * unchanged fails here.
	 */
	private static long newer(DbTableBase book, long last) {
		assertTrue(book.getLastModified() > last);
		return book.getLastModified();
	}
	
	@Test
	public void queriesTypesAndLastModifiedOfABook() {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName("home.db");
		long last = newer(book, 0);
		book.addTransType("Food");
		last = newer(book, last);
		book.addTransType("Car");
		book.addTransaction(new DbTransaction(0, 20240229, "Food", (byte) 1, 10, "Lunch box", "cafe"));
		book.addTransaction(new DbTransaction(0, 20240201, "Car", (byte) 1, 50, "fuel", "station"));
		book.addTransaction(new DbTransaction(0, 20240301, "Food", (byte) 0, 30, "refund", "cafe"));
		last = newer(book, last);
		
		// Date bounds and money bounds are inclusive, description and location match a part;
		// conditions whose bit is not given are left out.
		DbTableBase.QueryConditions conds = new DbTableBase.QueryConditions();
		conds.fromDate = 20240201;
		conds.toDate = 20240229;
		conds.inExp = 1;
		conds.description = "box";
		conds.location = "caf";
		conds.type = "none";
		// Only "Lunch box" passes all four given conditions. The type "none" matches no
		// transaction, so its bit cannot be among them.
		assertEquals("Lunch boxFood", descriptions(book.queryAND(0x02 | 0x08 | 0x20 | 0x40, conds)));
		// All three entries meet at least one of the two conditions. They come back in date order,
		// 20240201 to 20240301.
		assertEquals("fuelCar Lunch boxFood refundFood", descriptions(book.queryOR(0x02 | 0x40, conds)));
		conds.fromMoney = 30;
		conds.toMoney = 50;
		// Fuel (50) and refund (30) sit on the edges of the 30 to 50 range, while lunch (10) is
		// left out.
		assertEquals("fuelCar refundFood", descriptions(book.queryOR(0x04 | 0x10, conds)));
		// No transaction meets both conditions, so the join gives "".
		assertEquals("", descriptions(book.queryAND(0x04 | 0x10, conds)));
		
		// A rename carries the transactions along; onto an existing type only a merge goes.
		assertTrue(book.modifyTransType("Car", "Auto", false));
		last = newer(book, last);
		// Renaming onto an existing type fails without the merge flag. A type that does not exist
		// cannot be renamed even with the flag.
		assertFalse(book.modifyTransType("Auto", "Food", false));
		assertFalse(book.modifyTransType("Bus", "Train", true));
		// Types keep their order of adding, and a renamed type keeps its place.
		assertEquals("[Food, Auto]", book.getTransTypes().toString());
		assertEquals("fuelAuto Lunch boxFood refundFood", descriptions(book.getTransactions()));
		// With the merge flag, Auto disappears and its transaction moves to Food.
		assertTrue(book.modifyTransType("Auto", "Food", true));
		last = newer(book, last);
		assertEquals("[Food]", book.getTransTypes().toString());
		assertEquals("fuelFood Lunch boxFood refundFood", descriptions(book.getTransactions()));
		book.setDescription("Household");
		last = newer(book, last);
		
		// The book's file keeps its description and last-modified value.
		DbTableSQLite copy = new DbTableSQLite();
		copy.setFileName("home.db");
		// A fresh instance on the same file reads the values the first one saved.
		assertEquals(last, copy.getLastModified());
		assertEquals("Household", copy.getDescription());
		
		// FindActivity copies results into a table in memory, which writes no file.
		DbTableMemory memory = new DbTableMemory();
		// Both results are of type Food. Adding the type twice still leaves one type, as the next
		// checks show.
		for (DbTransaction trans : book.queryOR(0x08, conds)) {
			memory.addTransType(trans.getType());
			memory.addTransaction(trans);
		}
		assertEquals("fuelFood Lunch boxFood", descriptions(memory.getTransactions()));
		assertEquals("[Food]", memory.getTransTypes().toString());
		// Only home.db is listed, so neither the memory table nor the second instance made a file.
		assertEquals("[home.db]", DbTableBase.getDatabaseFiles().toString());
	}
	
	@Test
	public void datesCountMonthsFromOne() {
		int date = DbTransaction.getDateFromYMD(2024, 1, 31);
		// GregorianCalendar counts months from 0, so its 0 and getDateFromYMD's 1 both give the
		// same packed date for January 31.
		assertEquals(date, DbTransaction.getDateFromCalendar(new GregorianCalendar(2024, 0, 31)));
		assertEquals("2024 1 31", DbTransaction.getYearFromDate(date) + " " + DbTransaction.getMonthFromDate(date)
				+ " " + DbTransaction.getDayFromDate(date));
	}
}
