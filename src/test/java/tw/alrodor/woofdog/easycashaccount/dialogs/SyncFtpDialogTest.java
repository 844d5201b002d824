/*
 * Runs FTP sync end to end against an in-memory MockFtpServer server. Each test writes a local
 * book, saves the FTP settings through the options dialog, picks Sync and waits for the dialog's
 * result text. Comparing the bytes of REMOTE with the local file shows which way a book travelled.
 * The list's entry count shows whether a downloaded book was loaded. Both the book screen and the
 * old main screen are covered.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.alrodor.woofdog.easycashaccount.AppRunner;
import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbContentActivity;
import tw.alrodor.woofdog.easycashaccount.activities.DbFileActivity;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

@RunWith(AppRunner.class)
public class SyncFtpDialogTest {
	private static final String REMOTE = "/books/home.db";
	private FakeFtpServer server = new FakeFtpServer();
	private UnixFakeFileSystem files = new UnixFakeFileSystem();
	/**
	 * The book in the app's database folder that every test syncs.
	 */
	private File local = new File(DbTableBase.getDatabaseDir() + "home.db");
	
	// An FTP server in memory on a free port of 127.0.0.1; the login starts in /books, so an empty
	// folder in the options stays there.
	@Before
	public void startServer() {
		files.add(new DirectoryEntry("/books"));
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount("me", "secret", "/books"));
		// Port 0 lets the server pick a free port. getServerControlPort reports the chosen one
		// after start.
		server.setServerControlPort(0);
		server.start();
	}
	
	@After
	public void stopServer() {
		server.stop();
	}
	
	private void options(Activity activity, String pass, String dir) {
		// The port goes in as text because the dialog field is an EditText.
		SyncOptDialogTest.setFtp(activity, "127.0.0.1", "" + server.getServerControlPort(), "me", pass, dir);
	}
	
	// Adds one transaction to the named book in getDatabaseDir(), which moves its last-modified on.
	private static void addTrans(String name) {
		DbTableSQLite book = new DbTableSQLite();
		book.setFileName(name);
		book.addTransType("food");
		book.addTransaction(new DbTransaction(0, 20240101, "food", (byte) 1, 9.5, "rice", ""));
		// An empty name closes the book before callers read its file.
		book.setFileName("");
	}
	
	// A copy of a book, changed after it.
	private static byte[] newer(byte[] bytes) throws Exception {
		// copy.db is made in the database folder because addTrans opens books by name there. It is
		// deleted at the end so no extra book stays behind.
		File copy = new File(DbTableBase.getDatabaseDir() + "copy.db");
		Files.write(copy.toPath(), bytes);
		addTrans("copy.db");
		bytes = Files.readAllBytes(copy.toPath());
		copy.delete();
		return bytes;
	}
	
	private byte[] remote() throws Exception {
		// Throws if no file exists at REMOTE, so a missing upload fails the test.
		return ((FileEntry) files.getEntry(REMOTE)).createInputStream().readAllBytes();
	}
	
	// Picks Sync in the menu and waits until the dialog's background work has ended.
	private static Dialog sync(Activity activity, int menuId, int msgId) throws Exception {
		shadowOf(activity).clickMenuItem(menuId);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View ok = dialog.findViewById(R.id.syncOkButton);
		// Polls up to 500 times at 20 ms, about ten seconds. Each pass idles the main looper so
		// results posted by the background work reach the dialog, and an enabled OK button marks
		// the end.
		for (int i = 0; i < 500 && !ok.isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A sync still running after the wait fails here instead of showing a half-done text.
		assertTrue(ok.isEnabled());
		assertEquals(activity.getString(msgId),
				((TextView) dialog.findViewById(R.id.dSyncText)).getText().toString());
		return dialog;
	}
	
	private static Activity content() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DbContentActivity.class)
				.putExtra("dbName", "home.db");
		return Robolectric.buildActivity(DbContentActivity.class, intent).setup().get();
	}
	
	private static int count(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}
	
	@Test
	public void localBookIsUploadedWhenNewerAndLeftAloneWhenEqual() throws Exception {
		addTrans("home.db");
		// The settings saved from the file list are read by the book screen through shared
		// preferences.
		options(Robolectric.buildActivity(DbFileActivity.class).setup().get(), "secret", "/books");
		Activity activity = content();
		
		sync(activity, Menu.FIRST, R.string.dSyncDone);
		assertArrayEquals(Files.readAllBytes(local.toPath()), remote());
		// The upload leaves no hidden ".home.db" behind in /books.
		assertNull(files.getEntry("/books/.home.db"));
		
		Object entry = files.getEntry(REMOTE);
		sync(activity, Menu.FIRST, R.string.dSyncDone);
		// An unchanged book keeps the very same entry object, so nothing was uploaded.
		assertSame(entry, files.getEntry(REMOTE));
		
		// One more transaction makes the local book newer, so the next sync uploads it again.
		addTrans("home.db");
		sync(activity, Menu.FIRST, R.string.dSyncDone);
		assertArrayEquals(Files.readAllBytes(local.toPath()), remote());
	}
	
	@Test
	public void newerRemoteBookReplacesLocalOne() throws Exception {
		addTrans("home.db");
		FileEntry entry = new FileEntry(REMOTE);
		// The remote copy is the local book plus one transaction saved later, so it counts as
		// newer.
		entry.setContents(newer(Files.readAllBytes(local.toPath())));
		files.add(entry);
		options(Robolectric.buildActivity(DbFileActivity.class).setup().get(), "secret", "/books");
		Activity activity = content();
		assertEquals(1, count(activity, R.id.transListView));
		
		// After the download, pressing OK reloads the list: one transaction becomes two.
		sync(activity, Menu.FIRST, R.string.dSyncDone).findViewById(R.id.syncOkButton).performClick();
		assertEquals(2, count(activity, R.id.transListView));
		assertArrayEquals(remote(), Files.readAllBytes(local.toPath()));
	}
	
	@Test
	public void wrongPasswordMissingFolderAndNoServerAreShown() throws Exception {
		addTrans("home.db");
		Activity fileList = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		Activity activity = content();
		// Each options call overwrites the last, so the three failures run one after another on
		// the same activity.
		options(fileList, "wrong", "/books");
		sync(activity, Menu.FIRST, R.string.dSyncErrUserPass);
		options(fileList, "secret", "nobooks");
		sync(activity, Menu.FIRST, R.string.dSyncErrDir);
		// With the server stopped, connecting fails outright.
		server.stop();
		sync(activity, Menu.FIRST, R.string.dSyncErrConn);
	}
	
	@Test
	public void oldUiUploadsThenTakesNewerRemoteBook() throws Exception {
		addTrans("home.db");
		RuntimeEnvironment.getApplication().getSharedPreferences("easycashaccount", Context.MODE_PRIVATE).edit()
				.putString("lastDb", "home.db").commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		options(main, "secret", "");
		
		// On the old screen Menu.FIRST opens the options, so Sync is the next item.
		sync(main, Menu.FIRST + 1, R.string.dSyncDone);
		assertArrayEquals(Files.readAllBytes(local.toPath()), remote());
		
		((FileEntry) files.getEntry(REMOTE)).setContents(newer(remote()));
		sync(main, Menu.FIRST + 1, R.string.dSyncDone).findViewById(R.id.syncOkButton).performClick();
		assertEquals(2, count(main, R.id.transTabListView));
		assertArrayEquals(remote(), Files.readAllBytes(local.toPath()));
	}
}
