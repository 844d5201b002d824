package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.old.DbListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TypeListAdapter;

// SKELETON: to be filled in.
public class DbFileDialog extends Dialog {
	public enum TYPE {
		CREATE, DELETE, MODIFY
	};
	
	public DbFileDialog(Context context, TYPE type, TransListAdapter transListAdapter,
			TypeListAdapter typeListAdapter, DbListAdapter dbListAdapter, String dbFileName) {
		super(context);
		setContentView(R.layout.old_db_file_type_dialog);
	}
}
