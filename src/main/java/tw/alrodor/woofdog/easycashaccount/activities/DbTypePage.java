/*
 * Manages the transaction type list inside a parent activity's layout and opens DbTypeDialog to
 * create, delete or modify a type. initial must be called first: it stores the activity, table and
 * transaction adapter, then builds the TypeListAdapter that update and onContextItemSelected
 * depend on. The parent forwards its context-item selections here. Every dialog receives both the
 * transaction adapter and the type adapter.
 */
package tw.alrodor.woofdog.easycashaccount.activities;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.TypeListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.dialogs.DbTypeDialog;

/**
 * This class manages the transaction type list inside a parent activity.
 */
public class DbTypePage {
	private static final int MENU_DELETE = Menu.FIRST;
	private static final int MENU_MODIFY = Menu.FIRST + 1;
	
	private Activity parentActivity;
	private DbTableBase dbTable;
	private TransListAdapter transListAdapter = null;
	private TypeListAdapter typeListAdapter = null;
	
	public void initial(Activity activity, DbTableBase dbTable, TransListAdapter transListAdapter) {
		this.parentActivity = activity;
		this.dbTable = dbTable;
		this.transListAdapter = transListAdapter;
		setupViewComponent();
	}
	
	/**
	 * Returns nothing, so the parent activity decides what its own onContextItemSelected returns;
	 * a Cancel selection with id Menu.NONE matches no case and does nothing.
	 */
	public void onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int index = menuInfo.position;
        // The menu position indexes getTypeListItems, so that list's order must match the ListView
        // rows.
        String type = typeListAdapter.getTypeListItems().get(index);
        
        switch( item.getItemId() ) {
    	case MENU_DELETE:
    		doDelete(type);
    		break;
    	case MENU_MODIFY:
    		doModify(type);
    		break;
        }
	}
	
	public void update() {
		typeListAdapter.update();
	}
    
    private View.OnClickListener onAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// An empty string stands for "no existing type" in create mode.
    		DbTypeDialog dialog = new DbTypeDialog(
									    parentActivity, DbTypeDialog.TYPE.CREATE,
									    transListAdapter, typeListAdapter, ""	);
    		dialog.show();
		}
	};
    
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Entries are added only to an empty menu, so items already present are not
			// duplicated.
			if( menu.size() <= 0 ) {
				menu.add(0, MENU_DELETE, 0, parentActivity.getString(R.string.mTypeDelete));
				menu.add(0, MENU_MODIFY, 0, parentActivity.getString(R.string.mTypeModify));
				menu.add(0, Menu.NONE, 0, parentActivity.getString(R.string.bCancel));
			}
		}
	};
    
    private void doDelete(String type) {
    	DbTypeDialog dialog = new DbTypeDialog(
									    parentActivity, DbTypeDialog.TYPE.DELETE,
									    transListAdapter, typeListAdapter, type	);
    	dialog.show();
    }
    
    private void doModify(String type) {
    	DbTypeDialog dialog = new DbTypeDialog(
									    parentActivity, DbTypeDialog.TYPE.MODIFY,
									    transListAdapter, typeListAdapter, type	);
    	dialog.show();
    }
    
    private void setupViewComponent() {
    	// The views are looked up in the parent's layout, so the parent must have set a content
    	// view containing typeAddButton and typeListView before calling initial.
    	Button button = (Button) parentActivity.findViewById(R.id.typeAddButton);
    	button.setOnClickListener(onAddClickListener);
    	
    	ListView listView = (ListView) parentActivity.findViewById(R.id.typeListView);
    	typeListAdapter = new TypeListAdapter(parentActivity, dbTable);
    	listView.setAdapter(typeListAdapter);
    	listView.setOnCreateContextMenuListener(onCreateContextMenuListener);
    }
    
}
