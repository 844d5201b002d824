package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.adapters.old.DbListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.old.TypeListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;

/**
 * Creates, deletes or renames a db file in DbTableBase.getDatabaseDir(). The TYPE given decides
 * the labels and what OK does.
 */
public class DbFileDialog extends Dialog {
	
	private MainActivity activity;
	private TransListAdapter transListAdapter;
	private String fromDbName;
	private TYPE dialogType;
	
	public enum TYPE {
		CREATE, DELETE, MODIFY
	};
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText dbEditText = (EditText) findViewById(R.id.dbFtEditText);
			String dbName = dbEditText.getText().toString();
			File dbFile = new File(DbTableBase.getDatabaseDir() + dbName);
			// The adapters share the open db table, so it is closed before its file goes.
			DbTableBase dbTable = transListAdapter.getDbTable();
			boolean isOpen = fromDbName.equals(dbTable.getFileName());
			
			if (dbName.length() <= 0) {
				// If the entered file name is empty, then show an error warning.
				showWarnDialog(R.string.dDbErrEmpty);
			}
			else if (dialogType == TYPE.DELETE) {
				if (isOpen) {
					dbTable.setFileName("");
				}
				SQLiteDatabase.deleteDatabase(dbFile);
				activity.updateAll();
				dismiss();
			}
			else if (dialogType == TYPE.MODIFY && fromDbName.equals(dbName)) {
				// An unchanged name does nothing except close the dialog.
				dismiss();
			}
			else if (dbFile.exists()) {
				showWarnDialog(R.string.dDbErrExist);
			}
			else if (DbTableBase.isFileNameOk(dbName) == false) {
				showWarnDialog(R.string.dDbErrFileName);
			}
			else if (dialogType == TYPE.CREATE) {
				// Opening a file creates it. A separate table leaves the open db as it is.
				DbTableSQLite newTable = new DbTableSQLite();
				newTable.setFileName(dbName);
				newTable.setFileName("");
				// Like adding a type, the dialog stays open with the field cleared.
				dbEditText.setText("");
				activity.updateAll();
			}
			else { // case TYPE.MODIFY
				if (isOpen) {
					dbTable.setFileName("");
				}
				new File(DbTableBase.getDatabaseDir() + fromDbName).renameTo(dbFile);
				// The open db follows its file to the new name.
				if (isOpen) {
					dbTable.setFileName(dbName);
				}
				activity.updateAll();
				dismiss();
			}
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public DbFileDialog(Context context, TYPE type, TransListAdapter transListAdapter,
			TypeListAdapter typeListAdapter, DbListAdapter dbListAdapter, String dbFileName) {
		super(context);
		// The context must be a MainActivity, whose updateAll shows a change in all three lists
		// and in the title.
		this.activity = (MainActivity) context;
		this.transListAdapter = transListAdapter;
		// The list shows the open db with the mark after its name.
		if (dbFileName.endsWith(DbListAdapter.mark)) {
			dbFileName = dbFileName.substring(0, dbFileName.length() - DbListAdapter.mark.length());
		}
		this.fromDbName = dbFileName;
		this.dialogType = type;
		
		setContentView(R.layout.old_db_file_type_dialog);
		TextView textView = (TextView) findViewById(R.id.dbFtTextView);
		EditText editText = (EditText) findViewById(R.id.dbFtEditText);
		Button okButton = (Button) findViewById(R.id.dbFtOkButton);
		Button cancelButton = (Button) findViewById(R.id.dbFtCancelButton);
		
		switch (type) {
		case CREATE:
			setTitle(R.string.dDbTitleC);
			textView.setText(R.string.dDbTextC);
			okButton.setText(R.string.bAdd);
			cancelButton.setText(R.string.bClose);
			break;
		case DELETE:
			setTitle(R.string.dDbTitleD);
			textView.setText(R.string.dDbTextD);
			editText.setText(this.fromDbName);
			// The field only shows the name to delete.
			editText.setEnabled(false);
			okButton.setText(R.string.bOk);
			cancelButton.setText(R.string.bCancel);
			break;
		case MODIFY:
			setTitle(R.string.dDbTitleM);
			textView.setText(R.string.dDbTextM);
			editText.setText(this.fromDbName);
			okButton.setText(R.string.bOk);
			cancelButton.setText(R.string.bCancel);
			break;
		}
		
		// Setup listeners
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}
	
	private void showWarnDialog(int errMsgId) {
		WarningDialog dialog = new WarningDialog(getContext(), R.string.errWarn, errMsgId);
		dialog.show();
	}
}
