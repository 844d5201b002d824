package tw.alrodor.woofdog.easycashaccount.adapters.old;

import android.content.Context;

import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;

/**
 * The old UI's name for the type list of the new one.
 */
public class TypeListAdapter extends tw.alrodor.woofdog.easycashaccount.adapters.TypeListAdapter {
	
	public TypeListAdapter(Context context, DbTableBase dbTable) {
		super(context, dbTable);
	}
	
	public Vector<String> getDisplayTypes() {
		return getTypeListItems();
	}
}
