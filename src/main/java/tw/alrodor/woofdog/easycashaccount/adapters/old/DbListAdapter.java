/*
 * Keeps this array adapter's items equal to displayDbs: the book file names, with mark after the
 * one open in dbTable.
 */
package tw.alrodor.woofdog.easycashaccount.adapters.old;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;

/**
 * Lists the book files by name; the one open in dbTable ends with mark.
 */
public class DbListAdapter extends ArrayAdapter<String> {
	public static final String mark = " *";
	
	private DbTableBase dbTable;
	private Vector<String> displayDbs = new Vector<String>();
	
	public DbListAdapter(Context context, DbTableBase dbTable) {
		super(context, android.R.layout.simple_list_item_1);
		this.dbTable = dbTable;
		update();
	}
	
	public Vector<String> getDisplayDbs() {
		return displayDbs;
	}
	
	public void update() {
		displayDbs.clear();
		for (String name : DbTableBase.getDatabaseFiles())
			displayDbs.add(name.equals(dbTable.getFileName()) ? name + mark : name);
		// The adapter's items are replaced as a whole to match displayDbs.
		clear();
		addAll(displayDbs);
	}
}
