package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.DbListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;

/**
 * Creates, deletes or renames a book file, or edits a book's description. The TYPE given decides
 * the labels, the fields shown and what OK does.
 */
public class DbFileDialog extends Dialog {
	
	private DbListAdapter dbListAdapter;
	private DbListAdapter.DbListItem dbItem;
	private TYPE dialogType;
	
	public enum TYPE {
		CREATE, DELETE, RENAME, DESCRIPT
	};
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fileName = ((EditText) findViewById(R.id.filenameEditText)).getText().toString();
			String description = ((EditText) findViewById(R.id.descriptEditText)).getText().toString();
			DbTableSQLite dbTable = new DbTableSQLite();
			
			if (dialogType == TYPE.CREATE || dialogType == TYPE.RENAME) {
				// A new file name must be given, must not be taken and must be a usable name.
				int errId = 0;
				if (fileName.length() <= 0)
					errId = R.string.dDbErrEmpty;
				else if (new File(DbTableBase.getDatabaseDir() + fileName).exists())
					errId = R.string.dDbErrExist;
				else if (!DbTableBase.isFileNameOk(fileName))
					errId = R.string.dDbErrFileName;
				
				if (errId != 0) {
					// The dialog stays open so the user can correct the name.
					WarningDialog dialog = 
						new WarningDialog(getContext(), R.string.errWarn, errId);
					dialog.show();
					return;
				}
			}
			
			switch (dialogType) {
			case CREATE:
				// Opening a file that does not exist creates it.
				dbTable.setFileName(fileName);
				dbTable.setDescription(description);
				dbTable.setFileName("");
				break;
			case DELETE:
				new File(DbTableBase.getDatabaseDir() + dbItem.getFileName()).delete();
				break;
			case RENAME:
				new File(DbTableBase.getDatabaseDir() + dbItem.getFileName()).renameTo(
						new File(DbTableBase.getDatabaseDir() + fileName));
				break;
			case DESCRIPT:
				dbTable.setFileName(dbItem.getFileName());
				dbTable.setDescription(description);
				dbTable.setFileName("");
				break;
			}
			
			dbListAdapter.update();
			dismiss();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public DbFileDialog(Context context, TYPE type, DbListAdapter dbListAdapter, DbListAdapter.DbListItem dbItem) {
		super(context);
		this.dbListAdapter = dbListAdapter;
		this.dbItem = dbItem;
		this.dialogType = type;
		
		setContentView(R.layout.db_file_dialog);
		EditText filenameEditText = (EditText) findViewById(R.id.filenameEditText);
		TextView descriptTextView = (TextView) findViewById(R.id.descriptTextView);
		EditText descriptEditText = (EditText) findViewById(R.id.descriptEditText);
		Button okButton = (Button) findViewById(R.id.okButton);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		
		// CREATE has no item; the others show the item's file name.
		if (dbItem != null)
			filenameEditText.setText(dbItem.getFileName());
		
		switch (type) {
		case CREATE:
			setTitle(R.string.dDbTitleC);
			filenameEditText.setHint(R.string.dDbTextC);
			break;
		case DELETE:
			setTitle(R.string.dDbTitleD);
			// The field only shows the name to delete, so it is locked.
			filenameEditText.setEnabled(false);
			descriptTextView.setText(R.string.dDbTextD);
			descriptEditText.setVisibility(View.GONE);
			break;
		case RENAME:
			setTitle(R.string.dDbTitleM);
			filenameEditText.setHint(R.string.dDbTextM);
			descriptTextView.setVisibility(View.GONE);
			descriptEditText.setVisibility(View.GONE);
			break;
		case DESCRIPT:
			setTitle(R.string.dDbTitleDesc);
			// Only the description changes here.
			filenameEditText.setEnabled(false);
			descriptEditText.setText(dbItem.getDescription());
			break;
		}
		
		// Setup listeners
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}
}
