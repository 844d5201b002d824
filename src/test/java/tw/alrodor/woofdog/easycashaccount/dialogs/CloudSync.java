package tw.alrodor.woofdog.easycashaccount.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.apache.commons.net.util.Base64;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.LoginGoogleActivity;
import tw.alrodor.woofdog.easycashaccount.activities.LoginMsActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive;
import tw.alrodor.woofdog.easycashaccount.network.microsoft.NetMsOneDrive;
import tw.alrodor.woofdog.easycashaccount.stubs.CloudStandIn;

/**
 * A Google Drive or OneDrive sync as both UIs run it, against the stand-in: sign-in, upload, a
 * later sync on the remembered refresh token, a newer remote copy coming down, a missing folder.
 */
public class CloudSync {
	
	/** A book with one type and one transaction, closed again. */
	public static void book(String name) {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName(name);
		book.addTransType("Food");
		book.addTransaction(new DbTransaction(0, DbTransaction.getDateFromYMD(2024, 5, 1), "Food", (byte) 1, 12.5, "rice", ""));
		book.setFileName("");
	}
	
	/** The activity has the book "cash.db" open; syncItem is its menu item Sync. */
	public static void run(Activity activity, int syncItem, ListView transList, boolean google) throws Exception {
		CloudStandIn.start();
		String service = google ? CloudStandIn.GOOGLE : CloudStandIn.MS;
		String key = google ? "syncGoogle" : "syncMs";
		// A space in the folder's name stays a space in the service's path.
		String dir = "sync/" + activity.getClass().getSimpleName() + " books";
		CloudStandIn.folder(service, dir);
		SharedPreferences pref = activity.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
		pref.edit().putInt("syncType", google ? SyncOptDialog.SYNC_GOOGLE : SyncOptDialog.SYNC_MS).putString(key + "FileDir", dir).commit();
		// The access token is static and has no setter: an expiry of 0 drops it, as an hour would.
		Class<?> client = google ? NetGoogleDrive.class : NetMsOneDrive.class;
		ReflectionHelpers.setStaticField(client, "expired", 0L);
		
		// No token: the sign-in screen opens, and the code that it returns uploads the book.
		sync(activity, syncItem);
		signIn(activity, google);
		Dialog dialog = awaitSync(activity, R.string.dSyncDone);
		File local = new File(DbTableBase.getDatabaseDir() + "cash.db");
		assertArrayEquals(Files.readAllBytes(local.toPath()), CloudStandIn.get(service, dir + "/cash.db"));
		assertTrue(pref.getString(key + "Refresh", "").length() > 0);
		dialog.findViewById(R.id.syncOkButton).performClick();
		
		// Later, with the access token gone, the remembered refresh token signs in, and the book,
		// changed since, replaces the remote copy.
		ReflectionHelpers.setStaticField(client, "expired", 0L);
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName("cash.db");
		book.addTransType("Rent");
		book.setFileName("");
		sync(activity, syncItem);
		awaitSync(activity, R.string.dSyncDone).findViewById(R.id.syncOkButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertArrayEquals(Files.readAllBytes(local.toPath()), CloudStandIn.get(service, dir + "/cash.db"));
		
		// A remembered refresh token that the service no longer takes: the sign-in screen opens again.
		String revoked = Base64.encodeBase64String("revoked".getBytes());
		pref.edit().putString(key + "Refresh", revoked).commit();
		ReflectionHelpers.setStaticField(client, "expired", 0L);
		sync(activity, syncItem);
		signIn(activity, google);
		awaitSync(activity, R.string.dSyncDone).findViewById(R.id.syncOkButton).performClick();
		assertNotEquals(revoked, pref.getString(key + "Refresh", ""));
		
		// A copy changed after the local book comes down and replaces it.
		DbTableSQLite copy = new DbTableSQLite();
		File copyFile = new File(DbTableBase.getDatabaseDir() + "copy.db");
		Files.write(copyFile.toPath(), Files.readAllBytes(local.toPath()));
		copy.setFileName("copy.db");
		copy.addTransaction(new DbTransaction(0, DbTransaction.getDateFromYMD(2024, 5, 2), "Food", (byte) 1, 30, "tea", ""));
		copy.setFileName("");
		CloudStandIn.put(service, dir + "/cash.db", Files.readAllBytes(copyFile.toPath()));
		copyFile.delete();
		assertEquals(1, transList.getAdapter().getCount());
		sync(activity, syncItem);
		awaitSync(activity, R.string.dSyncDone).findViewById(R.id.syncOkButton).performClick();
		assertEquals(2, transList.getAdapter().getCount());
		
		// The service answers a delete with 204, which counts as done.
		if (google) {
			NetGoogleDrive drive = new NetGoogleDrive();
			assertEquals(NetGoogleDrive.RESULT.OK, drive.changeDir(dir));
			assertEquals(NetGoogleDrive.RESULT.OK, drive.removeFile("cash.db"));
		} else {
			NetMsOneDrive drive = new NetMsOneDrive();
			assertEquals(NetMsOneDrive.RESULT.OK, drive.changeDir(dir));
			assertEquals(NetMsOneDrive.RESULT.OK, drive.removeFile("cash.db"));
		}
		assertNull(CloudStandIn.get(service, dir + "/cash.db"));
		
		// A folder that is not there.
		pref.edit().putString(key + "FileDir", dir + "/none").commit();
		sync(activity, syncItem);
		awaitSync(activity, R.string.dSyncErrDir);
	}
	
	/** The sign-in screen has opened on the stand-in's page, whose code goes back to the activity. */
	private static void signIn(Activity activity, boolean google) throws Exception {
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		Class<? extends Activity> loginClass = google ? LoginGoogleActivity.class : LoginMsActivity.class;
		assertEquals(loginClass.getName(), signIn.intent.getComponent().getClassName());
		String uri = signIn.intent.getStringExtra("uri");
		assertTrue(uri, uri.startsWith(google ? "https://accounts.google.com/o/oauth2/auth?"
				: "https://login.live.com/oauth20_authorize.srf?"));
		
		// The page gives the code: the test fetches it as the WebView would and tells the client.
		Activity login = Robolectric.buildActivity(loginClass, signIn.intent).setup().get();
		WebView view = login.findViewById(R.id.loginView);
		ShadowWebView web = shadowOf(view);
		assertEquals(uri, web.getLastLoadedUrl());
		URLConnection page = new URL(uri).openConnection();
		String html = new String(page.getInputStream().readAllBytes(), "UTF-8");
		// ShadowWebView's getTitle() gives its originalUrl and has no setter: the page's title goes there.
		ReflectionHelpers.setField(web, "originalUrl", html.replaceFirst("(?s).*<title>(.*)</title>.*", "$1"));
		web.getWebViewClient().onPageFinished(view, page.getURL().toString());
		assertTrue(login.isFinishing());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(google ? "google" : "ms", result.getStringExtra("type"));
		
		// The code comes back to the activity, whose sync dialog syncs with it.
		shadowOf(activity).receiveResult(signIn.intent, shadowOf(login).getResultCode(), result);
	}
	
	private static void sync(Activity activity, int syncItem) throws Exception {
		shadowOf(activity).clickMenuItem(syncItem);
		awaitSync(activity, 0);
	}
	
	/** Waits for the latest dialog's task to end; textId, if not 0, is the text it must show. */
	private static Dialog awaitSync(Activity activity, int textId) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 30000;
		while (dialog.isShowing() && !dialog.findViewById(R.id.syncOkButton).isEnabled()) {
			assertTrue("sync timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (textId != 0)
			assertEquals(activity.getString(textId), ((TextView) dialog.findViewById(R.id.dSyncText)).getText().toString());
		return dialog;
	}
}
