/*
 * Runs the shared cloud sync scenario from the book screen's Sync item twice, once for Google
 * Drive and once for OneDrive, each on a newly written book.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbContentActivity;

/** Sync with Google Drive and with OneDrive from DbContentActivity's menu item Sync. */
@RunWith(AppRunner.class)
public class SyncCloudTest {
	
	private DbContentActivity open() {
		// Writes cash.db with one transaction before the activity opens it through the dbName
		// extra, so its list starts with one entry.
		CloudSync.book("cash.db");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DbContentActivity.class)
				.putExtra("dbName", "cash.db");
		return Robolectric.buildActivity(DbContentActivity.class, intent).setup().get();
	}
	
	@Test
	public void googleDriveSyncSignsInUploadsRefreshesAndDownloads() throws Exception {
		DbContentActivity activity = open();
		// Menu.FIRST is Sync on this screen. The last argument chooses Google Drive over OneDrive.
		CloudSync.run(activity, Menu.FIRST, activity.findViewById(R.id.transListView), true);
	}
	
	@Test
	public void oneDriveSyncSignsInUploadsRefreshesAndDownloads() throws Exception {
		DbContentActivity activity = open();
		CloudSync.run(activity, Menu.FIRST, activity.findViewById(R.id.transListView), false);
	}
}
