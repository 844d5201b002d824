/*
 * Shows the list of account database files and routes each user action to a dialog or another
 * activity. onCreate first calls switchUi, which may send the user to MainActivity according to
 * the stored "useOldUi" preference. Only when it does not switch does onCreate inflate the layout
 * and connect the add button, the list adapter and the listeners. Creating, deleting, renaming and
 * describing a file each open DbFileDialog with the shared dbListAdapter, and tapping a row opens
 * DbContentActivity for that file name. Whenever a started activity returns, onActivityResult
 * refreshes the adapter.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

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

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.adapters.DbListAdapter;
import tw.alrodor.woofdog.easycashaccount.dialogs.AboutDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.DbFileDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.SyncOptDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;

public class DbFileActivity extends Activity {
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 2;
	public static final int VERSION_STABLE = 17;
	
	/**
	 * Item ids for both the options menu and the list's context menu; each must differ because
	 * onOptionsItemSelected and onContextItemSelected switch on them.
	 */
	private static final int MENU_OPT_SYNC = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_DB_DELETE = Menu.FIRST + 2;
	private static final int MENU_DB_RENAME = Menu.FIRST + 3;
	private static final int MENU_DB_DESCRIPT = Menu.FIRST + 4;
	private static final int MENU_SWITCH_UI = Menu.FIRST + 5;
	
	/**
	 * Created in setupViewComponent, so it stays null when switchUi redirects to the old UI; every
	 * DbFileDialog receives this same instance.
	 */
	private DbListAdapter dbListAdapter = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The request code is ignored, so any return, including from DbContentActivity, reloads
    	// the file list.
    	dbListAdapter.update();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // switchUi returns true only after it has started MainActivity and called finish, so the
        // layout is never built in that case.
        if( !switchUi() ) {
        	setContentView(R.layout.db_file_activity);
            
            setupViewComponent();
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_OPT_SYNC, 0, getString(R.string.mOptSync)).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_SWITCH_UI, 0, getString(R.string.mSwitchUiOld)).setIcon(android.R.drawable.ic_menu_revert);
		menu.add(0, MENU_ABOUT, 0, getString(R.string.mAbout)).setIcon(android.R.drawable.ic_menu_info_details);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The position indexes getDbListItems directly, so that list's order must match the
    	// ListView rows; the Cancel entry has id Menu.NONE, matches no case and only reaches
    	// super.
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int index = menuInfo.position;
        DbListAdapter.DbListItem dbItem = dbListAdapter.getDbListItems().get(index);
        
        switch( item.getItemId() ) {
    	case MENU_DB_DELETE:
    		doDelete(dbItem);
    		break;
    	case MENU_DB_RENAME:
    		doRename(dbItem);
    		break;
    	case MENU_DB_DESCRIPT:
    		doDescription(dbItem);
    		break;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch( item.getItemId() ) {
    	case MENU_OPT_SYNC: {
    			SyncOptDialog dialog = new SyncOptDialog(this);
    			dialog.show();
    		}
    		break;
    	case MENU_ABOUT: {
    			AboutDialog dialog = new AboutDialog(this);
    			dialog.show();
			}
    		break;
    	case MENU_SWITCH_UI: {
    			// commit writes synchronously, so the switchUi call below reads true, starts
    			// MainActivity and finishes this activity; later launches then redirect straight
    			// from onCreate.
    			SharedPreferences pref = getSharedPreferences("easycashaccount", MODE_PRIVATE);
    			pref.edit().putBoolean("useOldUi", true).commit();
    			switchUi();
			}
			break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private View.OnClickListener onAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
    		// No existing item is passed, because a create has no file to act on yet.
    		DbFileDialog dialog = new DbFileDialog(
					    				DbFileActivity.this, DbFileDialog.TYPE.CREATE,
					    				dbListAdapter, null	);
    		dialog.show();
		}
	};
    
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Entries are added only when the menu is empty, so a menu that already holds items is
			// left as it is.
			if( menu.size() <= 0 ) {
				menu.add(0, MENU_DB_DELETE, 0, getString(R.string.mDbDelete));
				menu.add(0, MENU_DB_RENAME, 0, getString(R.string.mDbRename));
				menu.add(0, MENU_DB_DESCRIPT, 0, getString(R.string.mDbDesc));
				menu.add(0, Menu.NONE, 0, getString(R.string.bCancel));
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			DbListAdapter.DbListItem item = dbListAdapter.getDbListItems().get(position);
			Intent intent = new Intent(DbFileActivity.this, DbContentActivity.class);
			// The file name travels as the "dbName" extra; request code 0 is not checked, and
			// onActivityResult refreshes the list when that activity returns.
			intent.putExtra("dbName", item.getFileName());
			startActivityForResult(intent, 0);
		}
	};
    
    private void doDelete(DbListAdapter.DbListItem dbItem) {
    	
    	DbFileDialog dialog = new DbFileDialog(
				    				DbFileActivity.this, DbFileDialog.TYPE.DELETE,
				    				dbListAdapter, dbItem	);
    	dialog.show();
    }
    
    private void doRename(DbListAdapter.DbListItem dbItem) {
    	
    	DbFileDialog dialog = new DbFileDialog(
				    				DbFileActivity.this, DbFileDialog.TYPE.RENAME,
				    				dbListAdapter, dbItem	);
    	dialog.show();
    }
    
    private void doDescription(DbListAdapter.DbListItem dbItem) {
    	
    	DbFileDialog dialog = new DbFileDialog(
				    				DbFileActivity.this, DbFileDialog.TYPE.DESCRIPT,
				    				dbListAdapter, dbItem	);
    	dialog.show();
    }
    
    private void setupViewComponent() {
    	setTitle(getString(R.string.titleDbList));
    	
    	Button button = (Button) findViewById(R.id.dbFileAddButton);
    	button.setOnClickListener(onAddClickListener);
    	
    	ListView listView = (ListView) findViewById(R.id.dbFileListView);
    	dbListAdapter = new DbListAdapter(this);
    	listView.setAdapter(dbListAdapter);
    	listView.setOnCreateContextMenuListener(onCreateContextMenuListener);
    	listView.setOnItemClickListener(onItemClickListener);
    }
    
    /**
     * This method returns true if it switched to the old UI.
     * 
     * @return  true if it switched to the old UI.
     */
    private boolean switchUi() {
    	boolean result = false;
    	SharedPreferences pref = getSharedPreferences("easycashaccount", MODE_PRIVATE);
    	
	    // getBoolean alone cannot tell a missing key from a stored false, so key presence marks
	    // the first run: store false, show the old-UI notice and keep result false so the new UI
	    // is built.
	    if( !(pref.getAll().containsKey("useOldUi")) ) {
	    	// Set default value
	    	pref.edit().putBoolean("useOldUi", false).commit();
	    	
	    	WarningDialog dialog = new WarningDialog(this, R.string.errInfo, R.string.dInfoUiOld);
	    	dialog.show();
	    }
	    else {
	    	result = pref.getBoolean("useOldUi", false);
	    	
	    	if( result ) {
	    		Intent intent = new Intent(DbFileActivity.this, MainActivity.class);
		    	startActivityForResult(intent, 0);
		    	
		    	// finish removes this activity, so Back from MainActivity does not return to this
		    	// list.
		    	finish();
	    	}
	    }
	    
	    return result;
    }
    
}
