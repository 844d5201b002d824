/*
 * Robolectric tests of DbContentActivity: the transaction tab, the type tab and the find dialog,
 * all driven through the Ui helpers. Each test first writes home.db through its own DbTableSQLite
 * and releases the file. It then starts the activity with the dbName extra, so the activity reads
 * that data from disk. Ui.warning returns the message of a showing warning and answers it with OK.
 * A test can therefore assert a refusal and keep using the same dialog.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.alrodor.woofdog.easycashaccount.activities.Ui.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

@RunWith(AppRunner.class)
public class DbContentActivityTest {
	
	/**
	 * Types are added before transactions, in the order given. The empty file name makes the
	 * test's table let go of home.db before the activity opens it by name.
	 */
	private static DbContentActivity open(String[] types, DbTransaction... transactions) {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName("home.db");
		for (String type : types)
			book.addTransType(type);
		for (DbTransaction trans : transactions)
			book.addTransaction(trans);
		book.setFileName("");
		return Robolectric.buildActivity(DbContentActivity.class,
				new Intent().putExtra("dbName", "home.db")).setup().get();
	}
	
	/**
	 * The id is 0 and the last field is empty. inExp is narrowed to a byte. Judging by the grand
	 * totals in MainActivityTest, 0 and 2 add the money and 1 subtracts it.
	 */
	private static DbTransaction trans(int date, String type, int inExp, double money, String description) {
		return new DbTransaction(0, date, type, (byte) inExp, money, description, "");
	}
	
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
	
	/**
	 * With no types the add button is refused with dErrNoType. A type is then added on tab 1
	 * before the transaction tab is used again.
	 */
	@Test
	public void transactionsAreRefusedAddedCopiedModifiedAndDeleted() {
		DbContentActivity activity = open(new String[0]);
		activity.findViewById(R.id.transAddButton).performClick();
		assertEquals(activity.getString(R.string.dErrNoType), warning());
		TabHost tabs = activity.findViewById(R.id.recTabHost);
		tabs.setCurrentTab(1);
		activity.findViewById(R.id.typeAddButton).performClick();
		type(dialog(), R.id.dbFtEditText, "Food");
		click(dialog(), R.id.dbFtOkButton);
		tabs.setCurrentTab(0);
		
		activity.findViewById(R.id.transAddButton).performClick();
		Dialog dialog = dialog();
		type(dialog, R.id.transDescriptEditText, "lunch");
		String[] moneys = { "", ".", "12.5" };
		int[] errors = { R.string.dTransErrFillParam, R.string.dTransErrMoneyFormat };
		// All three tries use one dialog. An empty money field gives dTransErrFillParam, "." gives
		// dTransErrMoneyFormat, and 12.5 is accepted with no warning, which closes the dialog.
		for (int i = 0; i < moneys.length; i++) {
			type(dialog, R.id.transMoneyEditText, moneys[i]);
			click(dialog, R.id.transOkButton);
			assertEquals(i < 2 ? activity.getString(errors[i]) : null, warning());
		}
		assertFalse(dialog.isShowing());
		
		ListView list = activity.findViewById(R.id.transListView);
		// Context item 0 copies a row with its fields filled in. Index 2 modifies a row and index
		// 1 deletes one.
		context(list, 0, 0);
		assertEquals("12.5", text(dialog(), R.id.transMoneyEditText));
		type(dialog(), R.id.transDescriptEditText, "dinner");
		click(dialog(), R.id.transOkButton);
		// After the copy the list holds lunch and dinner, both 12.5, with dinner as row 1. Row 1
		// is set to 20, then row 0 (lunch) is deleted, leaving dinner 20.0 Food.
		context(list, 1, 2);
		type(dialog(), R.id.transMoneyEditText, "20");
		click(dialog(), R.id.transOkButton);
		context(list, 0, 1);
		click(dialog(), R.id.transOkButton);
		assertEquals(1, list.getCount());
		DbTransaction trans = (DbTransaction) list.getItemAtPosition(0);
		assertEquals("dinner 20.0 Food", trans.getDescription() + " " + trans.getMoney() + " " + trans.getType());
	}
	
	/**
	 * A refused name keeps the add dialog open. An accepted one clears the field, and the dialog
	 * stays open for the next name.
	 */
	@Test
	public void typesAreAddedRefusedDeletedRenamedAndMerged() {
		DbContentActivity activity = open(new String[] { "Food", "Fun", "Car" },
				trans(20240105, "Fun", 1, 5, "ticket"));
		((TabHost) activity.findViewById(R.id.recTabHost)).setCurrentTab(1);
		activity.findViewById(R.id.typeAddButton).performClick();
		Dialog dialog = dialog();
		String[] names = { "", "Food", "Toys" };
		int[] errors = { R.string.dTypeErrEmpty, R.string.dTypeErrExistC };
		for (int i = 0; i < names.length; i++) {
			type(dialog, R.id.dbFtEditText, names[i]);
			click(dialog, R.id.dbFtOkButton);
			assertEquals(i < 2 ? activity.getString(errors[i]) : null, warning());
		}
		assertEquals("", text(dialog, R.id.dbFtEditText));
		assertTrue(dialog.isShowing());
		click(dialog, R.id.dbFtCancelButton);
		
		ListView list = activity.findViewById(R.id.typeListView);
		// Car, row 2, is deleted with item 0, leaving Food, Fun, Toys. Item 1 then renames Food to
		// Meal.
		context(list, 2, 0);
		click(dialog(), R.id.dbFtOkButton);
		context(list, 0, 1);
		type(dialog(), R.id.dbFtEditText, "Meal");
		click(dialog(), R.id.dbFtOkButton);
		// Renaming Fun to the existing Meal raises dTypeErrExistM. Answering it with OK merges the
		// two types, so the list becomes Meal, Toys and the Fun transaction now has type Meal.
		context(list, 1, 1);
		type(dialog(), R.id.dbFtEditText, "Meal");
		click(dialog(), R.id.dbFtOkButton);
		assertEquals(activity.getString(R.string.dTypeErrExistM), warning());
		assertEquals(2, list.getCount());
		assertEquals("Meal Toys", list.getItemAtPosition(0) + " " + list.getItemAtPosition(1));
		ListView transList = activity.findViewById(R.id.transListView);
		assertEquals("Meal", ((DbTransaction) transList.getItemAtPosition(0)).getType());
	}
	
	@Test
	public void findListsMatchesOfAnyOrAllConditions() {
		DbContentActivity activity = open(new String[] { "Food", "Car" },
				trans(20240105, "Food", 1, 10, "lunch"), trans(20240210, "Car", 1, 50, "fuel"),
				trans(20240301, "Food", 0, 30, "refund"));
		option(activity, R.string.mFind);
		Dialog dialog = dialog();
		// OK with no condition ticked is refused. So are a date range whose start, Feb 1 2024,
		// lies after its end, Jan 31 2024, and a money range from 60 down to 20. DatePicker months
		// count from 0.
		click(dialog, R.id.findOkButton);
		assertEquals(activity.getString(R.string.dFindErrParams), warning());
		((CheckBox) dialog.findViewById(R.id.findDateCheckBox)).setChecked(true);
		((DatePicker) dialog.findViewById(R.id.findFromDatePicker)).updateDate(2024, 1, 1);
		((DatePicker) dialog.findViewById(R.id.findToDatePicker)).updateDate(2024, 0, 31);
		click(dialog, R.id.findOkButton);
		assertEquals(activity.getString(R.string.dFindErrDate), warning());
		((CheckBox) dialog.findViewById(R.id.findDateCheckBox)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.findMoneyCheckBox)).setChecked(true);
		type(dialog, R.id.findFromMoneyEditText, "60");
		type(dialog, R.id.findToMoneyEditText, "20");
		click(dialog, R.id.findOkButton);
		assertEquals(activity.getString(R.string.dFindErrMoney), warning());
		assertTrue(dialog.isShowing());
		
		// Matching any condition, type Food or money 20 to 60, gives lunch (Food), fuel (50) and
		// refund, so 3 rows. Matching all keeps only refund, which is Food with 30.
		assertEquals(3, find(activity, false).getCount());
		ListView found = find(activity, true);
		assertEquals(1, found.getCount());
		assertEquals("refund", ((DbTransaction) found.getItemAtPosition(0)).getDescription());
	}
	
	/** Finds type Food and money 20 to 60 and returns the list of the result screen. */
	private static ListView find(DbContentActivity activity, boolean all) {
		// A fresh find dialog is opened on each call, so the earlier test's ticked boxes don't
		// carry over.
		option(activity, R.string.mFind);
		Dialog dialog = dialog();
		((RadioButton) dialog.findViewById(all ? R.id.findAllButton : R.id.findAnyButton)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.findTypeCheckBox)).setChecked(true);
		type(dialog, R.id.findTypeEditText, "Food");
		((CheckBox) dialog.findViewById(R.id.findMoneyCheckBox)).setChecked(true);
		type(dialog, R.id.findFromMoneyEditText, "20");
		type(dialog, R.id.findToMoneyEditText, "60");
		click(dialog, R.id.findOkButton);
		// Robolectric only records the start, so the test builds FindActivity itself from that
		// intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FindActivity.class.getName(), intent.getComponent().getClassName());
		// The system hands the intent over parcelled, which makes the results' Vector an ArrayList.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		FindActivity findActivity = Robolectric.buildActivity(FindActivity.class,
				Intent.CREATOR.createFromParcel(parcel)).setup().get();
		// The result screen of this UI uses R.id.listView, not the old UI's findListView.
		return findActivity.findViewById(R.id.listView);
	}
}
