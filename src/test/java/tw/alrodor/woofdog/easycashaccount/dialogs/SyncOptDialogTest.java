/*
 * Checks the FTP page of the sync options dialog. Valid settings are saved to the
 * "easycashaccount" preferences and shown again when the dialog reopens. An empty host or a bad
 * port is refused with an alert, and nothing is saved. setFtp is package-visible, so the FTP sync
 * tests use it to store their server's settings.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbFileActivity;

@RunWith(AppRunner.class)
public class SyncOptDialogTest {
	
	// Opens the sync options from the activity's menu (item Menu.FIRST in both UIs), chooses FTP,
	// types the fields and presses OK.
	static Dialog setFtp(Activity activity, String host, String port, String user, String pass, String dir) {
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// FTP is chosen before any field is filled.
		dialog.findViewById(R.id.syncUseFtpButton).performClick();
		int[] ids = { R.id.syncFtpHostEditText, R.id.syncFtpPortEditText, R.id.syncFtpUserEditText,
				R.id.syncFtpPassEditText, R.id.syncFtpDirEditText };
		String[] texts = { host, port, user, pass, dir };
		// ids and texts pair up by index: host, port, user, password, folder.
		for (int i = 0; i < ids.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
		dialog.findViewById(R.id.syncOkButton).performClick();
		// Returned so callers can check whether it closed or read its alert.
		return dialog;
	}
	
	private static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}
	
	private static void assertRefused(Dialog dialog, int msgId) {
		// The refusal is the latest alert's message. A missing syncType shows that no earlier
		// attempt in this test saved anything either.
		assertEquals(dialog.getContext().getString(msgId),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(dialog.getContext().getSharedPreferences("easycashaccount", Context.MODE_PRIVATE)
				.contains("syncType"));
	}
	
	@Test
	public void ftpSettingsAreStoredAndShownAgain() {
		Activity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		Dialog dialog = setFtp(activity, "ftp.home.lan", "2121", "me", "pa:ss", "books");
		// A valid entry closes the dialog.
		assertFalse(dialog.isShowing());
		SharedPreferences pref = activity.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
		assertEquals(SyncOptDialog.SYNC_FTP, pref.getInt("syncType", 0));
		assertEquals("ftp.home.lan", pref.getString("syncFtpHostName", ""));
		// The port is stored as a number, not as the typed text.
		assertEquals(2121, pref.getInt("syncFtpPort", 0));
		assertEquals("me", pref.getString("syncFtpUserName", ""));
		// The password is not stored as typed, yet the reopened dialog shows "pa:ss" again, colon
		// included.
		assertNotEquals("pa:ss", pref.getString("syncFtpPassword", ""));
		assertEquals("books", pref.getString("syncFtpFileDir", ""));
		
		// Reopening the options loads the saved values into the fields.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("ftp.home.lan", text(dialog, R.id.syncFtpHostEditText));
		assertEquals("2121", text(dialog, R.id.syncFtpPortEditText));
		assertEquals("pa:ss", text(dialog, R.id.syncFtpPassEditText));
		assertEquals("books", text(dialog, R.id.syncFtpDirEditText));
	}
	
	@Test
	public void emptyHostAndBadPortAreRefused() {
		Activity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		assertRefused(setFtp(activity, "", "21", "me", "pw", ""), R.string.dSyncErrFtpHost);
		// A port with a non-digit is refused.
		assertRefused(setFtp(activity, "ftp.home.lan", "x21", "me", "pw", ""), R.string.dSyncErrFtpPort);
		// 65536 is one past the largest TCP port, 65535, so it is refused too.
		assertRefused(setFtp(activity, "ftp.home.lan", "65536", "me", "pw", ""), R.string.dSyncErrFtpPort);
	}
}
