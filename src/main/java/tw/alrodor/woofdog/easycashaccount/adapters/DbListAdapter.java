/*
 * Lists the book files with their descriptions, built by update() from getDatabaseFiles() by
 * opening each file in turn on one DbTableSQLite. getView fills a db_list_item row from the entry
 * at its position, reusing a recycled row when one is passed in.
 */
package tw.alrodor.woofdog.easycashaccount.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;

/**
 * Lists the book files with their descriptions, in the order of getDbListItems().
 */
public class DbListAdapter extends BaseAdapter {
	
	/**
	 * One row's data, fixed at the moment update() read the files.
	 */
	public static class DbListItem {
		private String fileName;
		private String description;
		
		public DbListItem(String fileName, String description) {
			this.fileName = fileName;
			this.description = description;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		public String getDescription() {
			return description;
		}
	}
	
	private Context context;
	/**
	 * The same vector is cleared and refilled by update(), so a reference from getDbListItems sees
	 * the new entries.
	 */
	private Vector<DbListItem> dbListItems = new Vector<DbListItem>();
	
	public DbListAdapter(Context context) {
		this.context = context;
		update();
	}
	
	public Vector<DbListItem> getDbListItems() {
		return dbListItems;
	}
	
	/**
	 * Reads the files again, opening each one for its description.
	 */
	public void update() {
		dbListItems.clear();
		// setFileName closes the previous file before opening the next, so only one file is open
		// at a time; opening also creates the book tables and info row in a file that lacks them.
		DbTableSQLite dbTable = new DbTableSQLite();
		for (String name : DbTableBase.getDatabaseFiles()) {
			dbTable.setFileName(name);
			dbListItems.add(new DbListItem(name, dbTable.getDescription()));
		}
		// Closes the last file the loop opened.
		dbTable.setFileName("");
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return dbListItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return dbListItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when files are added or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView
				: LayoutInflater.from(context).inflate(R.layout.db_list_item, parent, false);
		DbListItem item = dbListItems.get(position);
		((TextView) view.findViewById(R.id.item_filename)).setText(item.getFileName());
		((TextView) view.findViewById(R.id.item_desc)).setText(item.getDescription());
		return view;
	}
}
