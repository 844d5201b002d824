/*
 * Builds the old MainActivity under Robolectric with cash.db saved as the last database, then
 * calls CloudSync.run with the Sync menu id and the transaction list view; the two tests differ
 * only in the final flag.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.content.Context;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.dialogs.CloudSync;

/** Sync with Google Drive and with OneDrive from the old UI's MainActivity, menu item Sync. */
@RunWith(AppRunner.class)
public class SyncCloudTest {
	
	private MainActivity open() {
		CloudSync.book("cash.db");
		// commit rather than apply writes the preference synchronously, so it is stored before the
		// activity below is built and set up.
		RuntimeEnvironment.getApplication().getSharedPreferences("easycashaccount", Context.MODE_PRIVATE)
				.edit().putString("lastDb", "cash.db").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	@Test
	public void googleDriveSyncSignsInUploadsRefreshesAndDownloads() throws Exception {
		MainActivity activity = open();
		// Nothing is asserted afterwards, so this test fails only if run throws.
		CloudSync.run(activity, Menu.FIRST + 1, activity.findViewById(R.id.transTabListView), true);
	}
	
	@Test
	public void oneDriveSyncSignsInUploadsRefreshesAndDownloads() throws Exception {
		MainActivity activity = open();
		CloudSync.run(activity, Menu.FIRST + 1, activity.findViewById(R.id.transTabListView), false);
	}
}
