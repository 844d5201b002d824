package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Activity;

import tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.TypeListAdapter;

/**
 * The new UI's name for the type dialog of the old one.
 */
public class DbTypeDialog extends tw.alrodor.woofdog.easycashaccount.dialogs.old.DbTypeDialog {
	
	public DbTypeDialog(Activity activity, TYPE type, TransListAdapter transListAdapter,
			TypeListAdapter typeListAdapter, String typeName) {
		super(activity, type, transListAdapter, typeListAdapter, typeName);
	}
}
