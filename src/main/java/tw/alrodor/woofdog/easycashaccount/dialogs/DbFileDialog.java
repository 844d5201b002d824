package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.DbListAdapter;

// SKELETON: to be filled in.
public class DbFileDialog extends Dialog {
	public enum TYPE {
		CREATE, DELETE, RENAME, DESCRIPT
	};
	
	public DbFileDialog(Context context, TYPE type, DbListAdapter dbListAdapter, DbListAdapter.DbListItem dbItem) {
		super(context);
		setContentView(R.layout.db_file_dialog);
	}
}
