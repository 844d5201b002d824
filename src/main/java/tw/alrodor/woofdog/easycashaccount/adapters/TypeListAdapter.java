/*
 * Shows a book's transaction types in the order the table returns them, one type_list_item row
 * each. update() reads the types again and redraws the list.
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

/**
 * Lists a book's transaction types, in the order of getTypeListItems().
 */
public class TypeListAdapter extends BaseAdapter {
	private Context context;
	private DbTableBase dbTable;
	private Vector<String> typeListItems;
	
	public TypeListAdapter(Context context, DbTableBase dbTable) {
		this.context = context;
		this.dbTable = dbTable;
		this.typeListItems = dbTable.getTransTypes();
	}
	
	public DbTableBase getDbTable() {
		return dbTable;
	}
	
	public Vector<String> getTypeListItems() {
		return typeListItems;
	}
	
	public void update() {
		// A new vector each time; one taken earlier from getTypeListItems keeps the old names.
		typeListItems = dbTable.getTransTypes();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return typeListItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return typeListItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a type is added or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView, since the whole row is cast to one.
		TextView view = (TextView) ((convertView != null) ? convertView
				: LayoutInflater.from(context).inflate(R.layout.type_list_item, parent, false));
		view.setText(typeListItems.get(position));
		return view;
	}
}
