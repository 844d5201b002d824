/*
 * Shows one account book in two tabs, transactions first and types second, both pages working on
 * the one DbTableSQLite that onCreate opens from the "dbName" extra and onDestroy closes.
 * Context-menu items go to the page on the current tab. The options menu starts a sync of the kind
 * saved in the preferences, or opens a find dialog. A SyncGoogleDialog or SyncMsDialog that needs
 * a code comes back through onActivityResult and is shown again with that code. update() refreshes
 * both pages and the title after the book changes.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncFtpDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncGoogleDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncMsDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncOptDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.FindDialog;

/**
 * One book, opened from the "dbName" extra: its transactions and its types in two tabs.
 */
public class DbContentActivity extends Activity {
	private static final int MENU_DO_SYNC = Menu.FIRST;
	private static final int MENU_FIND = Menu.FIRST + 1;
	
	/**
	 * Holds no book until onCreate sets the file name; both pages and every dialog started here
	 * get this same table.
	 */
	private DbTableBase dbTable = new DbTableSQLite();
	private TransactionPage transactionPage = new TransactionPage();
	private DbTypePage dbTypePage = new DbTypePage();
	private TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.db_content_activity);
		dbTable.setFileName(getIntent().getStringExtra("dbName"));
		
		tabHost = (TabHost) findViewById(R.id.recTabHost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("transTab").setContent(R.id.transTab)
				.setIndicator(getString(R.string.tabTransTitle)));
		tabHost.addTab(tabHost.newTabSpec("typeTab").setContent(R.id.typeTab)
				.setIndicator(getString(R.string.tabTypeTitle)));
		
		transactionPage.initial(this, dbTable);
		// The type page is handed the transaction page's adapter as well as the table, so initial
		// runs on the transaction page first.
		dbTypePage.initial(this, dbTable, transactionPage.getAdapter());
		updateTitle();
	}
	
	@Override
	protected void onDestroy() {
		// An empty name closes the book's database, so the file is not left open after the
		// activity goes away.
		dbTable.setFileName("");
		super.onDestroy();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both pages use the same item ids, so the page on the selected tab takes the item.
		if (tabHost.getCurrentTab() == 0)
			transactionPage.onContextItemSelected(item);
		else
			dbTypePage.onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DO_SYNC, 0, getString(R.string.mDoSync)).setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_FIND, 0, getString(R.string.mFind)).setIcon(android.R.drawable.ic_menu_search);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DO_SYNC:
			// The kind of sync is read from the "easycashaccount" preferences on each use; with
			// nothing saved the default SYNC_NONE leads to the warning dialog.
			int type = getSharedPreferences("easycashaccount", MODE_PRIVATE)
					.getInt("syncType", SyncOptDialog.SYNC_NONE);
			// The Google and ms dialogs start here with an empty code; a code arrives later
			// through onActivityResult.
			if (type == SyncOptDialog.SYNC_FTP)
				new SyncFtpDialog(this, dbTable).show();
			else if (type == SyncOptDialog.SYNC_GOOGLE)
				new SyncGoogleDialog(this, dbTable, "").show();
			else if (type == SyncOptDialog.SYNC_MS)
				new SyncMsDialog(this, dbTable, "").show();
			else
				new WarningDialog(this, R.string.errWarn, R.string.dDbSyncWarn).show();
			break;
		case MENU_FIND:
			new FindDialog(this, dbTable).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A sign-in activity returns its code here, and the sync starts again with it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no intent gives an empty type, which matches neither branch, so no dialog
		// is shown.
		String type = (data == null) ? "" : data.getExtras().getString("type");
		if ("google".equals(type))
			new SyncGoogleDialog(this, dbTable, data.getExtras().getString("code")).show();
		else if ("ms".equals(type))
			new SyncMsDialog(this, dbTable, data.getExtras().getString("code")).show();
	}
	
	/**
	 * Call after the book changes: both pages read the table again, then the title is redone in
	 * case the description changed.
	 */
	public void update() {
		transactionPage.update();
		dbTypePage.update();
		updateTitle();
	}
	
	private void updateTitle() {
		String description = dbTable.getDescription();
		// The title falls back to the file name when the description is empty.
		setTitle(description.length() > 0 ? description : dbTable.getFileName());
	}
}
