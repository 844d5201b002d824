package tw.alrodor.woofdog.easycashaccount.adapters.old;

import android.content.Context;

import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

/**
 * The old UI's name for the transaction list of the new one.
 */
public class TransListAdapter extends tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter {
	
	public TransListAdapter(DbTableBase dbTable, Context context) {
		super(context, dbTable);
	}
	
	public Vector<DbTransaction> getDisplayTrans() {
		return getTransListItems();
	}
}
