/*
 * Robolectric tests of the old UI's MainActivity. They cover transactions, types, db files, grand
 * total, the description dialog, find, the back key, the UI switch and Google sync. start writes
 * home.db and the lastDb preference before building the activity, so the activity opens whatever
 * lastDb names. Menu and context items are chosen by id Menu.FIRST plus n. The helpers then return
 * ShadowDialog's latest dialog, which is the one the action opened. If the action opened none,
 * that is an older dialog or null.
 */
package tw.alrodor.woofdog.easycashaccount.activities.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbFileActivity;
import tw.alrodor.woofdog.easycashaccount.activities.LoginGoogleActivity;
import tw.alrodor.woofdog.easycashaccount.adapters.old.DbListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TypeListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncOptDialog;

@RunWith(AppRunner.class)
public class MainActivityTest {
	/**
	 * Replaced on each start, and by tests that build a second instance.
	 */
	private MainActivity activity;
	
	/**
	 * The same preference file the activity reads lastDb, useOldUi and syncType from.
	 */
	private static SharedPreferences pref() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
	}
	
	/** Makes home.db with the types and transactions, then starts on lastDb. */
	private void start(String lastDb, String[] types, DbTransaction... trans) {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName("home.db");
		for (String type : types)
			book.addTransType(type);
		for (DbTransaction t : trans)
			book.addTransaction(t);
		book.setFileName("");
		// An empty lastDb starts with no db open, so adding a transaction is refused with
		// dErrNoDb.
		pref().edit().putString("lastDb", lastDb).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private Dialog click(int viewId) {
		activity.findViewById(viewId).performClick();
		return ShadowDialog.getLatestDialog();
	}
	
	/**
	 * Options items seen in these tests: 1 syncs, 2 grand total, 3 description, 4 find, 14
	 * switches UI.
	 */
	private Dialog menu(int n) {
		shadowOf(activity).clickMenuItem(Menu.FIRST + n);
		return ShadowDialog.getLatestDialog();
	}
	
	/**
	 * Calls onContextItemSelected directly, with the row given as both position and id, so no long
	 * press is needed. Context ids seen here: 6 copy, 7 delete and 8 modify a transaction; 9
	 * delete and 10 modify a type; 11 open, 12 delete and 13 modify a db.
	 */
	private Dialog context(int n, final int position) {
		activity.onContextItemSelected(new RoboMenuItem(Menu.FIRST + n) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		return ShadowDialog.getLatestDialog();
	}
	
	/**
	 * The looper is not idled after the click, so the checks rely on OK doing its work in the
	 * click itself.
	 */
	private static void ok(Dialog dialog, int editId, String text, int okId) {
		((EditText) dialog.findViewById(editId)).setText(text);
		dialog.findViewById(okId).performClick();
	}
	
	private void assertWarned(int msgId) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(msgId), shadowOf(alert).getMessage().toString());
		// Dismissed so that a later warning, not this one, is what the next check finds.
		alert.dismiss();
	}
	
	/**
	 * An unchecked cast to whatever adapter type the caller assigns it to.
	 */
	private <T> T list(int listId) {
		return (T) ((ListView) activity.findViewById(listId)).getAdapter();
	}
	
	@Test
	public void transactionsAddCreateAsDeleteModify() {
		// The second start rebuilds the activity with home.db open, and with no types the add is
		// refused with dErrNoType.
		start("", new String[0]);
		click(R.id.transTabAddButton);
		assertWarned(R.string.dErrNoDb);
		start("home.db", new String[0]);
		click(R.id.transTabAddButton);
		assertWarned(R.string.dErrNoType);
		ok(click(R.id.typeTabAddButton), R.id.dbFtEditText, "Food", R.id.dbFtOkButton);
		
		// Only money is typed, and the new transaction takes Food, the one type there.
		ok(click(R.id.transTabAddButton), R.id.transMoneyEditText, "12.5", R.id.transOkButton);
		Dialog dialog = context(6, 0);
		assertEquals("12.5", ((EditText) dialog.findViewById(R.id.transMoneyEditText)).getText().toString());
		ok(dialog, R.id.transDescriptEditText, "copy", R.id.transOkButton);
		// Copy 0 gives a second row named copy, which modify then sets to 3. Deleting row 0 leaves
		// one row: Food, copy, 3.0.
		ok(context(8, 1), R.id.transMoneyEditText, "3", R.id.transOkButton);
		context(7, 0).findViewById(R.id.transOkButton).performClick();
		
		TransListAdapter trans = list(R.id.transTabListView);
		assertEquals(1, trans.getCount());
		assertEquals("Food", trans.getDisplayTrans().get(0).getType());
		assertEquals("copy", trans.getDisplayTrans().get(0).getDescription());
		assertEquals(3.0, trans.getDisplayTrans().get(0).getMoney(), 0);
	}
	
	@Test
	public void typesAddDeleteModifyAndMerge() {
		start("home.db", new String[] { "Food", "Fun" }, new DbTransaction(0, 20240110, "Fun", (byte) 1, 5, "", ""));
		Dialog dialog = click(R.id.typeTabAddButton);
		ok(dialog, R.id.dbFtEditText, "Food", R.id.dbFtOkButton);
		assertWarned(R.string.dTypeErrExistC);
		ok(dialog, R.id.dbFtEditText, "Car", R.id.dbFtOkButton);
		TypeListAdapter types = list(R.id.typeTabListView);
		assertEquals(Arrays.asList("Food", "Fun", "Car"), types.getDisplayTypes());
		
		// Deleting row 2 (Car) leaves Food, Fun. Fun is then renamed Play, and its transaction
		// follows.
		context(9, 2).findViewById(R.id.dbFtOkButton).performClick();
		ok(context(10, 1), R.id.dbFtEditText, "Play", R.id.dbFtOkButton);
		TransListAdapter trans = list(R.id.transTabListView);
		assertEquals("Play", trans.getDisplayTrans().get(0).getType());
		// Renaming Play to the existing Food asks first. Its OK merges the two, so one type
		// remains and the transaction becomes Food.
		ok(context(10, 1), R.id.dbFtEditText, "Food", R.id.dbFtOkButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Food"), types.getDisplayTypes());
		assertEquals("Food", trans.getDisplayTrans().get(0).getType());
	}
	
	@Test
	public void dbFilesCreateChangeDeleteModify() {
		start("home.db", new String[0]);
		DbListAdapter dbs = list(R.id.dbTabListView);
		Dialog dialog = click(R.id.dbTabAddButton);
		// One dialog is reused. Empty, existing and badly formed names are each refused, and
		// work.db is then created, without changing which db is open.
		ok(dialog, R.id.dbFtEditText, "", R.id.dbFtOkButton);
		assertWarned(R.string.dDbErrEmpty);
		ok(dialog, R.id.dbFtEditText, "home.db", R.id.dbFtOkButton);
		assertWarned(R.string.dDbErrExist);
		ok(dialog, R.id.dbFtEditText, "my book", R.id.dbFtOkButton);
		assertWarned(R.string.dDbErrFileName);
		ok(dialog, R.id.dbFtEditText, "work.db", R.id.dbFtOkButton);
		assertEquals(Arrays.asList("home.db" + DbListAdapter.mark, "work.db"), dbs.getDisplayDbs());
		
		TypeListAdapter types = list(R.id.typeTabListView);
		// Opening home.db again keeps it open. Opening work.db moves the mark, and the title shows
		// [Untitled] because work.db has no description.
		types.getDbTable().setDescription("Household");
		context(11, 0);
		assertEquals("home.db", types.getDbTable().getFileName());
		context(11, 1);
		assertEquals(Arrays.asList("home.db", "work.db" + DbListAdapter.mark), dbs.getDisplayDbs());
		assertEquals("Account Book - [Untitled]", activity.getTitle().toString());
		
		// Renaming the open work.db to job.db keeps it open under the new name. addTransType
		// returning true shows the table still writes to it.
		ok(context(13, 1), R.id.dbFtEditText, "job.db", R.id.dbFtOkButton);
		assertEquals(Arrays.asList("home.db", "job.db" + DbListAdapter.mark), dbs.getDisplayDbs());
		assertEquals("job.db", types.getDbTable().getFileName());
		assertTrue(types.getDbTable().addTransType("Rent"));
		
		// Deleting the open job.db removes its file and leaves the table with no file name.
		context(12, 1).findViewById(R.id.dbFtOkButton).performClick();
		assertFalse(new File(DbTableBase.getDatabaseDir() + "job.db").exists());
		assertEquals(Arrays.asList("home.db"), dbs.getDisplayDbs());
		assertEquals("", types.getDbTable().getFileName());
	}
	
	@Test
	public void grandTotalOverAllAndOverDateRange() {
		// All dates give 100 - 30 + 20 = 90.
		start("home.db", new String[] { "Pay" }, new DbTransaction(0, 20240110, "Pay", (byte) 0, 100, "", ""),
				new DbTransaction(0, 20240210, "Pay", (byte) 1, 30, "", ""),
				new DbTransaction(0, 20240310, "Pay", (byte) 2, 20, "", ""));
		Dialog dialog = menu(2);
		TextView result = (TextView) dialog.findViewById(R.id.grandTotalResultText);
		dialog.findViewById(R.id.grandTotalCalButton).performClick();
		assertEquals("90.0", result.getText().toString());
		
		((RadioButton) dialog.findViewById(R.id.grandTotalRangeButton)).setChecked(true);
		DatePicker from = (DatePicker) dialog.findViewById(R.id.grandTotalFromDatePicker);
		DatePicker to = (DatePicker) dialog.findViewById(R.id.grandTotalToDatePicker);
		// Feb 1 to Mar 31, months counting from 0, covers -30 + 20 = -10 with expense 30. Moving
		// the start to Apr 1, after the end, puts the range error in the result text.
		from.updateDate(2024, 1, 1);
		to.updateDate(2024, 2, 31);
		dialog.findViewById(R.id.grandTotalCalButton).performClick();
		assertEquals("-10.0", result.getText().toString());
		assertEquals("30.0", ((TextView) dialog.findViewById(R.id.grandTotalExpenseText)).getText().toString());
		from.updateDate(2024, 3, 1);
		dialog.findViewById(R.id.grandTotalCalButton).performClick();
		assertEquals(activity.getString(R.string.dGrandTotalErrRange), result.getText().toString());
	}
	
	@Test
	public void descriptionDialogChangesTitle() {
		start("home.db", new String[0]);
		// The title follows the description at once, and reopening the dialog shows the stored
		// text.
		ok(menu(3), R.id.dbDescEditText, "Household", R.id.dbDescOkButton);
		assertEquals("Account Book - Household", activity.getTitle().toString());
		assertEquals("Household", ((EditText) menu(3).findViewById(R.id.dbDescEditText)).getText().toString());
	}
	
	@Test
	public void findListsResultsInFindActivity() {
		start("home.db", new String[] { "Car" }, new DbTransaction(0, 20240110, "Car", (byte) 1, 2, "bus ticket", ""),
				new DbTransaction(0, 20240111, "Car", (byte) 1, 40, "fuel", ""));
		Dialog dialog = menu(4);
		((CheckBox) dialog.findViewById(R.id.findDescriptCheckBox)).setChecked(true);
		// Only the description condition is ticked, and "bus" matches "bus ticket" but not "fuel".
		ok(dialog, R.id.findDescriptEditText, "bus", R.id.findOkButton);
		
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FindActivity.class.getName(), started.getComponent().getClassName());
		// The system hands the extras over through a Parcel.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		FindActivity find = Robolectric.buildActivity(FindActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		TransListAdapter results = (TransListAdapter) ((ListView) find.findViewById(R.id.findListView)).getAdapter();
		assertEquals(1, results.getCount());
		assertEquals("bus ticket", results.getDisplayTrans().get(0).getDescription());
	}
	
	@Test
	public void backKeyStoresLastDbAndNextStartReopensIt() {
		start("", new String[] { "Food" });
		// The db opened through context item 11 is what the back key stores. The new instance then
		// opens it from lastDb with its Food type.
		context(11, 0);
		activity.onBackPressed();
		assertEquals("home.db", pref().getString("lastDb", ""));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Arrays.asList("Food"), ((TypeListAdapter) list(R.id.typeTabListView)).getDisplayTypes());
	}
	
	@Test
	public void switchUiStartsNewUi() {
		start("", new String[0]);
		// Switching back writes useOldUi false, starts DbFileActivity and finishes this activity.
		menu(14);
		assertFalse(pref().getBoolean("useOldUi", true));
		assertEquals(DbFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void googleSyncWithoutTokenOpensGoogleSignIn() throws InterruptedException {
		pref().edit().putInt("syncType", SyncOptDialog.SYNC_GOOGLE).commit();
		start("home.db", new String[0]);
		menu(1);
		// The sign-in start may arrive later, so the main looper is drained every 10 ms until an
		// activity start is recorded. The loop gives up after 500 rounds, about 5 s.
		for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(LoginGoogleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
