package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Activity;
import android.app.Dialog;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.TypeListAdapter;

// SKELETON: to be filled in.
public class DbTypeDialog extends Dialog {
	public enum TYPE {
		CREATE, DELETE, MODIFY
	};
	
	public DbTypeDialog(Activity activity, TYPE type, TransListAdapter transListAdapter,
			TypeListAdapter typeListAdapter, String typeName) {
		super(activity);
		setContentView(R.layout.db_type_dialog);
	}
}
