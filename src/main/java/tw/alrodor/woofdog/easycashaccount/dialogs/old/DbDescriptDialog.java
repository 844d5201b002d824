package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;

// SKELETON: to be filled in.
public class DbDescriptDialog extends Dialog {
	public DbDescriptDialog(Context context, DbTableBase dbTable) {
		super(context);
		setContentView(R.layout.old_db_desc_dialog);
	}
}
