package tw.alrodor.woofdog.easycashaccount.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;

@RunWith(AppRunner.class)
public class DbFileActivityTest {
	
	@Test
	public void firstLaunchShowsNoticeAndListsBooksWithDescriptions() {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName("home.db");
		book.setDescription("Household");
		book.setFileName("");
		
		DbFileActivity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		
		SharedPreferences pref = RuntimeEnvironment.getApplication()
				.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
		assertTrue(pref.contains("useOldUi"));
		assertFalse(pref.getBoolean("useOldUi", true));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		
		ListView list = activity.findViewById(R.id.dbFileListView);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("home.db", ((TextView) row.findViewById(R.id.item_filename)).getText().toString());
		assertEquals("Household", ((TextView) row.findViewById(R.id.item_desc)).getText().toString());
	}
}
