/*
 * Runs the older main screen as three tabs, for transactions, transaction types and database
 * files, each with an add button, a list and a long-press context menu. One DbTableSQLite instance
 * is built on create and shared by the three list adapters and by the dialogs, which are also
 * handed the adapters. Its file name comes from the "lastDb" preference at start and is written
 * back on the back button. An empty name means no database is chosen, and the add buttons and
 * several menu items check for it. setupDbTable must run before setupViewComponent, because the
 * adapters are built on currentDbTable.
 */
package tw.alrodor.woofdog.easycashaccount.activities.old;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbFileActivity;
import tw.alrodor.woofdog.easycashaccount.adapters.old.DbListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TypeListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.dialogs.AboutDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncOptDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.DbDescriptDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.DbFileDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.DbTypeDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.FindDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.GrandTotalDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.SyncFtpDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.SyncGoogleDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.SyncMsDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.old.TransactionDialog;

public class MainActivity extends Activity
{
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 2;
	public static final int VERSION_STABLE = 13;
	/**
	 * Option-menu ids run from Menu.FIRST to Menu.FIRST + 5 plus MENU_SWITCH_UI, and context-menu
	 * ids run from Menu.FIRST + 6 to + 13. Keeping them distinct lets each selection handler
	 * switch on the id alone.
	 */
	private static final int MENU_OPT_SYNC = Menu.FIRST;
	private static final int MENU_DO_SYNC = Menu.FIRST + 1;
	private static final int MENU_GRAND_TOTAL = Menu.FIRST + 2;
	private static final int MENU_DB_DESC = Menu.FIRST + 3;
	private static final int MENU_FIND = Menu.FIRST + 4;
	private static final int MENU_ABOUT = Menu.FIRST + 5;
	/**
	 * Numbered Menu.FIRST + 14 although declared here, past the last context-menu id (Menu.FIRST +
	 * 13), so it collides with none of them.
	 */
	private static final int MENU_SWITCH_UI = Menu.FIRST + 14;
	private static final int MENU_TRANS_CREATE_AS = Menu.FIRST + 6;
	private static final int MENU_TRANS_DELETE = Menu.FIRST + 7;
	private static final int MENU_TRANS_MODIFY = Menu.FIRST + 8;
	private static final int MENU_TYPE_DELETE = Menu.FIRST + 9;
	private static final int MENU_TYPE_MODIFY = Menu.FIRST + 10;
	private static final int MENU_DB_CHANGE = Menu.FIRST + 11;
	private static final int MENU_DB_DELETE = Menu.FIRST + 12;
	private static final int MENU_DB_MODIFY = Menu.FIRST + 13;
	
	/**
	 * Creating a transaction needs both a chosen database (a non-empty file name) and at least one
	 * transaction type; otherwise a warning is shown instead of the dialog.
	 */
	private View.OnClickListener transTabAddOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			//Check if db file exists.
			if (currentDbTable.getFileName().length() <= 0)
			{
				showWarnDialog(R.string.errWarn, R.string.dErrNoDb);
			}
			else
			{
				//Check if that there is at least one type.
				if (currentDbTable.getTransTypeNumber() <= 0)
				{
					showWarnDialog(R.string.errWarn, R.string.dErrNoType);
				}
				else
				{
					// CREATE passes 0 as the transaction number, whereas the context-menu actions
					// pass the number of the long-pressed row.
					TransactionDialog dialog = new TransactionDialog(MainActivity.this, TransactionDialog.TYPE.CREATE, transListAdapter, 0);
					dialog.show();
				}
			}
		}
	};
	
	/**
	 * A new type only needs a chosen database. The empty string is passed as the type name, where
	 * the delete and modify actions pass the selected type.
	 */
	private View.OnClickListener typeTabAddOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			//Check if db file exists.
			if (currentDbTable.getFileName().length() <= 0)
			{
				showWarnDialog(R.string.errWarn, R.string.dErrNoDb);
			}
			else
			{
				DbTypeDialog dialog = new DbTypeDialog(MainActivity.this, DbTypeDialog.TYPE.CREATE, transListAdapter, typeListAdapter, "");
				dialog.show();
			}
		}
	};
	
	/**
	 * There is no database check here, since the dialog opens in CREATE mode. The empty string
	 * stands where the delete and modify actions pass a file name.
	 */
	private View.OnClickListener dbTabAddOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			DbFileDialog dialog = new DbFileDialog(MainActivity.this, DbFileDialog.TYPE.CREATE, transListAdapter, typeListAdapter, dbListAdapter, "");
			dialog.show();
		}
	};
	
	private View.OnCreateContextMenuListener transListOnCreateContextMenuListener = new View.OnCreateContextMenuListener()
	{
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo)
		{
			// Items are added only to an empty menu, so a menu that already holds entries is not
			// filled twice. The cancel entry uses Menu.NONE as its id, which matches no case in
			// onContextItemSelected, so picking it only closes the menu.
			if (menu.size() <= 0)
			{
				menu.add(ContextMenu.NONE, MENU_TRANS_CREATE_AS, ContextMenu.NONE, MainActivity.this.getString(R.string.mTransCreateAs));
				menu.add(ContextMenu.NONE, MENU_TRANS_DELETE, ContextMenu.NONE, MainActivity.this.getString(R.string.mTransDelete));
				menu.add(ContextMenu.NONE, MENU_TRANS_MODIFY, ContextMenu.NONE, MainActivity.this.getString(R.string.mTransModify));
				menu.add(ContextMenu.NONE, Menu.NONE, ContextMenu.NONE, MainActivity.this.getString(R.string.bCancel));
			}
		}
	};
	
	private View.OnCreateContextMenuListener typeListOnCreateContextMenuListener = new View.OnCreateContextMenuListener()
	{
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo)
		{
			// Same empty-menu guard and id-less cancel entry as the transaction list menu.
			if (menu.size() <= 0)
			{
				menu.add(ContextMenu.NONE, MENU_TYPE_DELETE, ContextMenu.NONE, MainActivity.this.getString(R.string.mTypeDelete));
				menu.add(ContextMenu.NONE, MENU_TYPE_MODIFY, ContextMenu.NONE, MainActivity.this.getString(R.string.mTypeModify));
				menu.add(ContextMenu.NONE, Menu.NONE, ContextMenu.NONE, MainActivity.this.getString(R.string.bCancel));
			}
		}
	};
	
	private View.OnCreateContextMenuListener dbListOnCreateContextMenuListener = new View.OnCreateContextMenuListener()
	{
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo)
		{
			// Same empty-menu guard and id-less cancel entry as the transaction list menu.
			if (menu.size() <= 0)
			{
				menu.add(ContextMenu.NONE, MENU_DB_CHANGE, ContextMenu.NONE, MainActivity.this.getString(R.string.mDbChange));
				menu.add(ContextMenu.NONE, MENU_DB_DELETE, ContextMenu.NONE, MainActivity.this.getString(R.string.mDbDelete));
				menu.add(ContextMenu.NONE, MENU_DB_MODIFY, ContextMenu.NONE, MainActivity.this.getString(R.string.mDbModify));
				menu.add(ContextMenu.NONE, Menu.NONE, ContextMenu.NONE, MainActivity.this.getString(R.string.bCancel));
			}
		}
	};
	
	/**
	 * Assigned in setupViewComponent, after currentDbTable is set in setupDbTable; all three
	 * adapters wrap that same table object.
	 */
	private TypeListAdapter typeListAdapter;
	private TransListAdapter transListAdapter;
	private DbListAdapter dbListAdapter;
	private DbTableBase currentDbTable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.old_main);
		
		// The table must exist before the views, because setupViewComponent builds every adapter
		// on it; setupDbTable also sets the title from the table's description.
		this.setupDbTable();
		this.setupViewComponent();
	}
	
	@Override
	public void onBackPressed()
	{
		// Stores the current file name so that setupDbTable reopens it next time; commit writes
		// synchronously before the activity goes away. Only the back button stores it, so leaving
		// through the switch-UI item keeps whatever name was stored earlier.
		SharedPreferences pref = this.getSharedPreferences("easycashaccount", MODE_PRIVATE);
		pref.edit().putString("lastDb", this.currentDbTable.getFileName()).commit();
		
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		
		// Items appear in this order, with the switch-UI item placed before About even though its
		// id is the highest.
		menuItem = menu.add(ContextMenu.NONE, MENU_OPT_SYNC, ContextMenu.NONE, this.getString(R.string.mOptSync));
		menuItem.setIcon(android.R.drawable.ic_menu_preferences);
		
		menuItem = menu.add(ContextMenu.NONE, MENU_DO_SYNC, ContextMenu.NONE, this.getString(R.string.mDoSync));
		menuItem.setIcon(android.R.drawable.ic_menu_upload);
		
		menuItem = menu.add(ContextMenu.NONE, MENU_GRAND_TOTAL, ContextMenu.NONE, this.getString(R.string.mGrandTotal));
		menuItem.setIcon(android.R.drawable.ic_menu_add);
		
		menuItem = menu.add(ContextMenu.NONE, MENU_DB_DESC, ContextMenu.NONE, this.getString(R.string.mDbDesc));
		menuItem.setIcon(android.R.drawable.ic_menu_edit);
		
		menuItem = menu.add(ContextMenu.NONE, MENU_FIND, ContextMenu.NONE, this.getString(R.string.mFind));
		menuItem.setIcon(android.R.drawable.ic_menu_search);
		
		menuItem = menu.add(ContextMenu.NONE, MENU_SWITCH_UI, ContextMenu.NONE, this.getString(R.string.mSwitchUiNew));
		menuItem.setIcon(android.R.drawable.ic_menu_revert);
		
		menuItem = menu.add(ContextMenu.NONE, MENU_ABOUT, ContextMenu.NONE, this.getString(R.string.mAbout));
		menuItem.setIcon(android.R.drawable.ic_menu_info_details);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The position is the row index in the long-pressed list. It is used as an index into the
		// display collection of the matching adapter; for example, row 2 of the transaction list
		// becomes getDisplayTrans().get(2).
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int index = menuInfo.position;
		
		switch (item.getItemId())
		{
			case MENU_TRANS_CREATE_AS:
				// Transaction actions hand over the transaction's number from getNo(), not the row
				// index, while type and db actions pass the displayed string itself.
				this.dbTransCreateAs(this.transListAdapter.getDisplayTrans().get(index).getNo());
				break;
				
			case MENU_TRANS_DELETE:
				this.dbTransDelete(this.transListAdapter.getDisplayTrans().get(index).getNo());
				break;
				
			case MENU_TRANS_MODIFY:
				this.dbTransModify(this.transListAdapter.getDisplayTrans().get(index).getNo());
				break;
				
			case MENU_TYPE_DELETE:
				this.dbTypeDelete(this.typeListAdapter.getDisplayTypes().get(index));
				break;
				
			case MENU_TYPE_MODIFY:
				this.dbTypeModify(this.typeListAdapter.getDisplayTypes().get(index));
				break;
				
			case MENU_DB_CHANGE:
				this.dbFileChange(this.dbListAdapter.getDisplayDbs().get(index));
				break;
				
			case MENU_DB_DELETE:
				this.dbFileDelete(this.dbListAdapter.getDisplayDbs().get(index));
				break;
				
			case MENU_DB_MODIFY:
				this.dbFileModify(this.dbListAdapter.getDisplayDbs().get(index));
				break;
		}
		
		// The cancel entry and unknown ids fall through to here with no action, and the superclass
		// result is returned for every id.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_OPT_SYNC:
			{
				SyncOptDialog dialog = new SyncOptDialog(this);
				dialog.show();
			}
			break;
				
			case MENU_DO_SYNC:
			{
				//Check if db file exists.
				if (this.currentDbTable.getFileName().length() > 0)
				{
					// Any other value than FTP, Google and Microsoft, including the default
					// SYNC_NONE when nothing was chosen, shows a warning.
					int type = this.getSharedPreferences("easycashaccount", MODE_PRIVATE).getInt("syncType", SyncOptDialog.SYNC_NONE);
					
					// The stored int picks the sync dialog. FTP gets only the table, while Google
					// and Microsoft also take a code string, passed empty here; onActivityResult
					// later passes the "code" extra instead.
					if (type == SyncOptDialog.SYNC_FTP)
					{
						SyncFtpDialog dialog = new SyncFtpDialog(this, this.currentDbTable);
						dialog.show();
					}
					else if (type == SyncOptDialog.SYNC_GOOGLE)
					{
						SyncGoogleDialog dialog = new SyncGoogleDialog(this, this.currentDbTable, "");
						dialog.show();
					}
					else if (type == SyncOptDialog.SYNC_MS)
					{
						SyncMsDialog dialog = new SyncMsDialog(this, this.currentDbTable, "");
						dialog.show();
					}
					else
						showWarnDialog(R.string.errWarn, R.string.dDbSyncWarn);
				}
				else
					showWarnDialog(R.string.errWarn, R.string.dErrNoDb);
			}
			break;
				
			case MENU_GRAND_TOTAL:
			{
				//Check if db file exists.
				if (this.currentDbTable.getFileName().length() > 0)
				{
					// Totals are given the adapter's displayed transactions, not the table itself.
					GrandTotalDialog dialog = new GrandTotalDialog(this, this.transListAdapter.getDisplayTrans());
					dialog.show();
				}
				else
					showWarnDialog(R.string.errWarn, R.string.dErrNoDb);
			}
			break;
				
			case MENU_DB_DESC:
			{
				//Check if db file exists.
				if (this.currentDbTable.getFileName().length() > 0)
				{
					DbDescriptDialog dialog = new DbDescriptDialog(this, this.currentDbTable);
					dialog.show();
				}
				else
					showWarnDialog(R.string.errWarn, R.string.dErrNoDb);
			}
			break;
				
			case MENU_FIND:
			{
				//Check if db file exists.
				if (this.currentDbTable.getFileName().length() > 0)
				{
					FindDialog dialog = new FindDialog(this, this.currentDbTable);
					dialog.show();
				}
				else
					showWarnDialog(R.string.errWarn, R.string.dErrNoDb);
			}
			break;
				
			case MENU_ABOUT:
			{
				AboutDialog dialog = new AboutDialog(this);
				dialog.show();
			}
			break;
			
			case MENU_SWITCH_UI:
			{
				// Stores useOldUi as false, opens DbFileActivity and finishes this screen, so
				// going back from the new screen does not return here.
				SharedPreferences pref = this.getSharedPreferences("easycashaccount", MODE_PRIVATE);
				pref.edit().putBoolean("useOldUi", false).commit();
				
				Intent intent = new Intent(this, DbFileActivity.class);
				this.startActivityForResult(intent, 0);
				this.finish();
			}
			// Returns from the case directly, giving the same result as the final return.
			return super.onOptionsItemSelected(item);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A null intent yields an empty type, which matches neither branch, so results without
		// data are ignored. Otherwise the extras must hold "type"; a value of "google" or "ms"
		// reopens the matching sync dialog with the "code" extra.
		String type = data == null? "" : data.getExtras().getString("type");
		
		//Google
		if (type.compareTo("google") == 0)
		{
			String code = data.getExtras().getString("code");
			SyncGoogleDialog dialog = new SyncGoogleDialog(this, this.currentDbTable, code);
			dialog.show();
		}
		//Microsoft
		else if (type.compareTo("ms") == 0)
		{
			String code = data.getExtras().getString("code");
			SyncMsDialog dialog = new SyncMsDialog(this, this.currentDbTable, code);
			dialog.show();
		}
	}
	
	public void updateTitle()
	{
		// The title reads "progName - description"; a null or empty description is replaced by the
		// untitled string wrapped in square brackets.
		String descript = this.currentDbTable.getDescription();
		
		if (descript == null || descript.equals(""))
			descript = "[" + this.getString(R.string.titleUntitled) + "]";
		
		this.setTitle(this.getString(R.string.progName) + " - " + descript);
	}
	
	public void updateAll()
	{
		// Refreshes the title first, then the database, type and transaction lists, all from the
		// shared currentDbTable.
		this.updateTitle();
		this.dbListAdapter.update();
		this.typeListAdapter.update();
		this.transListAdapter.update();
	}
	
	private void setupDbTable()
	{
		SharedPreferences pref = this.getSharedPreferences("easycashaccount", MODE_PRIVATE);
		
		//Setup DbTableBase.
		this.currentDbTable = new DbTableSQLite();
		// The default "" means no database is chosen, which is exactly what the file-name length
		// checks in this class treat as missing. updateTitle can run before any adapter exists,
		// because it only reads the table and calls setTitle.
		this.currentDbTable.setFileName(pref.getString("lastDb", ""));
		this.updateTitle();
	}
	
	private void setupViewComponent()
	{
		//Setup tabs.
		TabHost tabHost = (TabHost)this.findViewById(R.id.tabHost);
		TabHost.TabSpec tabSpec = null;
		
		// setup() must be called before addTab when the TabHost is found by id rather than
		// provided by a TabActivity.
		tabHost.setup();
		
		//Transaction tab
		tabSpec = tabHost.newTabSpec("transTab");
		tabSpec.setContent(R.id.transTab);
		tabSpec.setIndicator(this.getString(R.string.tabTransTitle), this.getResources().getDrawable(android.R.drawable.ic_menu_agenda));
		tabHost.addTab(tabSpec);
		
		//Transaction tab add button
		Button button = (Button)this.findViewById(R.id.transTabAddButton);
		button.setOnClickListener(this.transTabAddOnClickListener);
		
		//Transaction tab list view
		this.transListAdapter = new TransListAdapter(this.currentDbTable, this);
		ListView transListView = (ListView)this.findViewById(R.id.transTabListView);
		transListView.setAdapter(this.transListAdapter);
		transListView.setOnCreateContextMenuListener(this.transListOnCreateContextMenuListener);
		
		//Type tab
		tabSpec = tabHost.newTabSpec("typeTab");
		tabSpec.setContent(R.id.typeTab);
		tabSpec.setIndicator(this.getString(R.string.tabTypeTitle), this.getResources().getDrawable(android.R.drawable.ic_menu_agenda));
		tabHost.addTab(tabSpec);
		
		//Type tab add button
		button = (Button)this.findViewById(R.id.typeTabAddButton);
		button.setOnClickListener(this.typeTabAddOnClickListener);
		
		//Type tab list view
		this.typeListAdapter = new TypeListAdapter(this, this.currentDbTable);
		ListView typeListView = (ListView)this.findViewById(R.id.typeTabListView);
		typeListView.setAdapter(this.typeListAdapter);
		typeListView.setOnCreateContextMenuListener(this.typeListOnCreateContextMenuListener);
		
		//DB tab
		tabSpec = tabHost.newTabSpec("dbTab");
		tabSpec.setContent(R.id.dbTab);
		tabSpec.setIndicator(this.getString(R.string.tabDbTitle), this.getResources().getDrawable(android.R.drawable.ic_menu_save));
		tabHost.addTab(tabSpec);
		
		//DB tab add button
		button = (Button)this.findViewById(R.id.dbTabAddButton);
		button.setOnClickListener(this.dbTabAddOnClickListener);
		
		//DB tab list view
		this.dbListAdapter = new DbListAdapter(this, this.currentDbTable);
		ListView dbListView = (ListView)this.findViewById(R.id.dbTabListView);
		dbListView.setAdapter(this.dbListAdapter);
		dbListView.setOnCreateContextMenuListener(this.dbListOnCreateContextMenuListener);
		
		// Opens on the transaction tab, the first one added.
		tabHost.setCurrentTab(0);
	}
	
	private void showWarnDialog(int titleId, int errMsgId)
	{
		WarningDialog dialog = new WarningDialog(this, titleId, errMsgId);
		dialog.show();
	}
	
	private void dbTransCreateAs(long transNo)
	{
		// The three transaction actions differ only in the dialog mode; each receives the
		// transaction adapter and the chosen transaction number.
		TransactionDialog dialog = new TransactionDialog(this, TransactionDialog.TYPE.CREATE_AS, this.transListAdapter, transNo);
		dialog.show();
	}
	
	private void dbTransDelete(long transNo)
	{
		TransactionDialog dialog = new TransactionDialog(this, TransactionDialog.TYPE.DELETE, this.transListAdapter, transNo);
		dialog.show();
	}
	
	private void dbTransModify(long transNo)
	{
		TransactionDialog dialog = new TransactionDialog(this, TransactionDialog.TYPE.MODIFY, this.transListAdapter, transNo);
		dialog.show();
	}
	
	private void dbTypeDelete(String type)
	{
		// Type dialogs receive both the transaction and the type adapters along with the type
		// name.
		DbTypeDialog dialog = new DbTypeDialog(this, DbTypeDialog.TYPE.DELETE, this.transListAdapter, this.typeListAdapter, type);
		dialog.show();
	}
	
	private void dbTypeModify(String type)
	{
		DbTypeDialog dialog = new DbTypeDialog(this, DbTypeDialog.TYPE.MODIFY, this.transListAdapter, this.typeListAdapter, type);
		dialog.show();
	}
	
	private void dbFileChange(String dbFileName)
	{
		//Entries carrying the mark cannot be selected as the current db.
		if (!dbFileName.endsWith(DbListAdapter.mark))
		{
			// The file name is swapped on the shared table before the three lists and the title
			// are refreshed, so each refresh reads the newly chosen database.
			this.currentDbTable.setFileName(dbFileName);
			this.transListAdapter.update();
			this.typeListAdapter.update();
			this.dbListAdapter.update();
			this.updateTitle();
		}
	}
	
	private void dbFileDelete(String dbFileName)
	{
		// Unlike dbFileChange, marked entries are not filtered out here; the dialog gets all three
		// adapters and the listed file name as shown.
		DbFileDialog dialog = new DbFileDialog(this, DbFileDialog.TYPE.DELETE, this.transListAdapter, this.typeListAdapter, this.dbListAdapter, dbFileName);
		dialog.show();
	}
	
	private void dbFileModify(String dbFileName)
	{
		DbFileDialog dialog = new DbFileDialog(this, DbFileDialog.TYPE.MODIFY, this.transListAdapter, this.typeListAdapter, this.dbListAdapter, dbFileName);
		dialog.show();
	}
}
