/*
 * Robolectric tests of DbFileActivity, the book list of the new UI. They cover the first-launch
 * notice and the preference it writes, and the add, rename, describe, open and delete dialogs.
 * They also cover the About text and switching to the old UI. Books are written beforehand through
 * DbTableSQLite when a test needs existing data.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.alrodor.woofdog.easycashaccount.activities.Ui.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.adapters.DbListAdapter.DbListItem;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;

@RunWith(AppRunner.class)
public class DbFileActivityTest {
	
	/**
	 * The description is written into home.db itself before launch, and the activity reads it back
	 * into the row.
	 */
	@Test
	public void firstLaunchShowsNoticeAndListsBooksWithDescriptions() {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName("home.db");
		book.setDescription("Household");
		book.setFileName("");
		
		DbFileActivity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		
		SharedPreferences pref = RuntimeEnvironment.getApplication()
				.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
		// The first launch writes useOldUi as false. The default of true in getBoolean makes a
		// missing key fail the next check as well.
		assertTrue(pref.contains("useOldUi"));
		assertFalse(pref.getBoolean("useOldUi", true));
		// The notice is the latest AlertDialog, so it must be showing right after setup.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		
		ListView list = activity.findViewById(R.id.dbFileListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("home.db", ((TextView) row.findViewById(R.id.item_filename)).getText().toString());
		assertEquals("Household", ((TextView) row.findViewById(R.id.item_desc)).getText().toString());
	}
	
	@Test
	public void booksAreAddedRefusedRenamedDescribedOpenedAndDeleted() {
		DbFileActivity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		// Answers the first-launch notice so later warning() calls see only warnings raised by the
		// dialogs.
		warning();
		ListView list = activity.findViewById(R.id.dbFileListView);
		String[] names = { "home.db", "", "home.db", "my book" };
		// errors[0] is never read, because the first name, home.db, is expected to pass. The
		// others are refused for being empty, for existing already, and for failing the name
		// check.
		int[] errors = { 0, R.string.dDbErrEmpty, R.string.dDbErrExist, R.string.dDbErrFileName };
		for (int i = 0; i < names.length; i++) {
			activity.findViewById(R.id.dbFileAddButton).performClick();
			Dialog dialog = dialog();
			type(dialog, R.id.filenameEditText, names[i]);
			type(dialog, R.id.descriptEditText, "Household");
			click(dialog, R.id.okButton);
			assertEquals(i == 0 ? null : activity.getString(errors[i]), warning());
			// Each turn opens a new add dialog. Only success closes it, so a refused one stays on
			// screen behind the warning.
			assertEquals(i > 0, dialog.isShowing());
		}
		assertEquals(1, list.getCount());
		
		// Context item 1 renames the book. The refused name and the accepted work.db are tried in
		// the same dialog.
		context(list, 0, 1);
		Dialog dialog = dialog();
		type(dialog, R.id.filenameEditText, "my book");
		click(dialog, R.id.okButton);
		assertEquals(activity.getString(R.string.dDbErrFileName), warning());
		type(dialog, R.id.filenameEditText, "work.db");
		click(dialog, R.id.okButton);
		// Item 2 edits the description. Item 0, used last, deletes the book after OK.
		context(list, 0, 2);
		type(dialog(), R.id.descriptEditText, "Office");
		click(dialog(), R.id.okButton);
		DbListItem item = (DbListItem) list.getItemAtPosition(0);
		assertEquals("work.db Office", item.getFileName() + " " + item.getDescription());
		assertEquals(1, list.getCount());
		
		// A tap opens the book in DbContentActivity, with the file name passed as the dbName
		// extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DbContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("work.db", intent.getStringExtra("dbName"));
		
		context(list, 0, 0);
		click(dialog(), R.id.okButton);
		assertEquals(0, list.getCount());
	}
	
	@Test
	public void aboutShowsNameAndVersion() {
		DbFileActivity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		option(activity, R.string.mAbout);
		TextView name = dialog().findViewById(R.id.aboutProgNameTextView);
		// The expected text is the program name, a space and the version name.
		assertEquals(activity.getString(R.string.progName) + " 1.2.17", name.getText().toString());
	}
	
	@Test
	public void switchToOldUiHoldsForTheNextStart() {
		DbFileActivity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		option(activity, R.string.mSwitchUiOld);
		assertTrue(activity.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE)
				.getBoolean("useOldUi", false));
		
		// Only create() is run on the second launch. onCreate alone must already see useOldUi,
		// finish, and forward to MainActivity.
		activity = Robolectric.buildActivity(DbFileActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
