/*
 * Sets up the transaction screen of a host Activity: an add button, a transaction list backed by a
 * TransListAdapter over the given DbTableBase, and a long-press menu on that list. Call initial
 * first, after the layout holding transAddButton and transListView is in place, because it stores
 * the activity and table and looks up those views. The listeners read the fields set there.
 * Create, copy, delete and modify actions each open a TransactionDialog with a mode, the adapter
 * and a record number. The host forwards context-menu picks to onContextItemSelected and calls
 * update to refresh the list.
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
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.dialogs.TransactionDialog;
import tw.alrodor.woofdog.easycashaccount.dialogs.TransactionDialog.TYPE;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;

public class TransactionPage {
	private Activity parentActivity;
	private DbTableBase dbTable;
	private static final int MENU_CREATE_AS = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_MODIFY = Menu.FIRST + 2;
	
	private View.OnClickListener onAddClickListener = new View.OnClickListener(){
		public void onClick(View view){
			// When the table reports zero or fewer transaction types, a warning is shown instead
			// of the create dialog.
			if (dbTable.getTransTypeNumber()<=0){
				final WarningDialog warningDialog = new WarningDialog(
						parentActivity,
						R.string.errWarn,
						R.string.dErrNoType);
				warningDialog.show();
			} else {
				// A brand-new transaction has no source record, so 0L is passed as its number.
				final TransactionDialog transactionDialog =
					new TransactionDialog(
							parentActivity,
							TYPE.CREATE,
							transListAdapter,
							0L);
				transactionDialog.show();
			}
		}
	};
	private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Items are added only while the menu is empty, so a menu that already holds entries
			// is not filled a second time.
			if (menu.size()<=0){
				menu.add(0, MENU_CREATE_AS, 0, parentActivity.getString(R.string.mTransCreateAs));
				menu.add(0, MENU_DELETE, 0, parentActivity.getString(R.string.mTransDelete));
				menu.add(0, MENU_MODIFY, 0, parentActivity.getString(R.string.mTransModify));
				// Cancel uses item id Menu.NONE, which matches no case in onContextItemSelected, so
				// picking it does nothing.
				menu.add(0, Menu.NONE, 0, parentActivity.getString(R.string.bCancel));
			}
		}		
	};
	/**
	 * Stays null until setupViewComponent runs, and getAdapter, update and onContextItemSelected
	 * all rely on it having been built.
	 */
	private TransListAdapter transListAdapter = null;
	
	public void initial(final Activity parentActivity_, final DbTableBase dbTable_) {
		parentActivity = parentActivity_;
		dbTable = dbTable_;
		setupViewComponent();
	}
	
	public TransListAdapter getAdapter() {
		return transListAdapter;
	}
	
	public void onContextItemSelected(MenuItem item) {

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int index = info.position;
		// The long-pressed row position indexes the adapter's loaded items, so position 2 picks
		// the third transaction, and its number becomes the record the chosen action works on.
		final long no = transListAdapter.getTransListItems().get(index).getNo();

		switch (item.getItemId()) {
			case MENU_CREATE_AS:
				doCreateAs(no);
				break;
			case MENU_DELETE:
				doDelete(no);
				break;
			case MENU_MODIFY:
				doModify(no);
				break;
		}
	}
	
	public void update() {
		transListAdapter.update();
		final ListView transListView = (ListView)parentActivity.findViewById(R.id.transListView);
		// Selecting count minus one scrolls to the newest row; with 5 rows it selects index 4.
		transListView.setSelection(transListAdapter.getCount()-1);
	}
	
	private void doCreateAs(final long no) {
		final TransactionDialog transactionDialog =
			new TransactionDialog(parentActivity, TYPE.CREATE_AS, transListAdapter, no);
		transactionDialog.show();

	}
	private void doDelete(final long no) {
		final TransactionDialog transactionDialog =
			new TransactionDialog(parentActivity,TYPE.DELETE, transListAdapter, no);
		transactionDialog.show();

	}
	private void doModify(final long no) {
		final TransactionDialog transactionDialog =
			new TransactionDialog(parentActivity,TYPE.MODIFY, transListAdapter, no);
		transactionDialog.show();
	}
	

	
	private void setupViewComponent() {
		// add button
		final Button addButton = (Button)parentActivity.findViewById(R.id.transAddButton);
		addButton.setOnClickListener(onAddClickListener);
		
		// transaction list
		final ListView transListView = (ListView)parentActivity.findViewById(R.id.transListView);
		// The adapter is built here, before any click can reach onAddClickListener, which hands it
		// to the dialog.
		transListAdapter = new TransListAdapter(parentActivity, dbTable);
		transListView.setAdapter(transListAdapter);
		// register context menu
		transListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		// auto scroll to end of list
		transListView.setSelection(transListAdapter.getCount()-1);
	}
	
}
