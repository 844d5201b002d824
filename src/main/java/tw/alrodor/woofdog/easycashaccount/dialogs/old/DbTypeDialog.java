/*
 * A dialog that creates, deletes or renames a transaction type name, picking its behaviour from
 * the TYPE given to the constructor. The constructor fills one shared layout's title, prompt and
 * button labels for that mode. In DELETE mode the text field is prefilled and locked; in MODIFY
 * mode it is prefilled and editable. On OK, okListener reads the field, calls the type table
 * through typeListAdapter.getDbTable(), and either refreshes the adapters or shows a
 * WarningDialog. If a rename fails, the target name is kept in toTypeName and the warning carries
 * mergeListener, which retries the rename with the merge flag set.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.adapters.TypeListAdapter;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;

public class DbTypeDialog extends Dialog {
	
	private TransListAdapter transListAdapter;
	private TypeListAdapter typeListAdapter;
	private String fromTypeName;
	private String toTypeName;
	/**
	 * Set once in the constructor; it alone decides which branch okListener runs.
	 */
	private TYPE dialogType;
	
	public enum TYPE {
		CREATE, DELETE, MODIFY
	};
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText typeEditText = (EditText) findViewById(R.id.dbFtEditText);
			// An empty name only raises a warning; this dialog stays open so the user can retry.
			if (typeEditText.getText().length() <= 0) {
				// If the entered type name is empty, then show an error warning.
				WarningDialog dialog = 
					new WarningDialog(getContext(), R.string.errWarn, 
							R.string.dTypeErrEmpty);
				dialog.show();
			}
			else {
				String typeName = typeEditText.getText().toString();
				if (dialogType == TYPE.CREATE) {
					// Add it to db.
					// If it shows error, means the type name entered already 
					// exists.
					if (typeListAdapter.getDbTable().addTransType(typeName)) {
						// CREATE never dismisses, so clearing the field lets the user add several
						// types in a row.
						typeEditText.setText("");
						typeListAdapter.update();
					}
					else {
						WarningDialog dialog = 
							new WarningDialog(getContext(), R.string.errWarn, 
									R.string.dTypeErrExistC);
						dialog.show();
					}
				}
				else if (dialogType == TYPE.DELETE) {
					if (typeListAdapter.getDbTable().deleteTransType(typeName)) {
						typeListAdapter.update();
					}
					else {
						WarningDialog dialog = 
							new WarningDialog(getContext(), R.string.errWarn, 
									R.string.dTypeErrExistD);
						dialog.show();
					}
					// DELETE closes the dialog whether or not the delete succeeded; any warning is
					// a separate dialog.
					dismiss();
				}
				else { // case TYPE.MODIFY
					// An unchanged name skips the table call, and the dialog just closes.
					if (fromTypeName.equals(typeName)==false) {
						// The first attempt passes false, with no merge; a false return leads to
						// the merge prompt below.
						if (typeListAdapter.getDbTable().modifyTransType(fromTypeName, typeName, false)) {
							typeListAdapter.update();
							// The transaction list is refreshed as well as the type list, the same
							// as in the merge path.
							transListAdapter.update();
						}
						else {
							// Store the mod destination name
							toTypeName = typeName;
							WarningDialog dialog = 
								new WarningDialog(getContext(), R.string.errWarn, 
										R.string.dTypeErrExistM, mergeListener);
							dialog.show();
						}
					}
					// Dismissing here does not cancel the warning just shown: mergeListener still
					// reaches this dialog's adapters and names through the outer instance.
					dismiss();
				}
			}
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
    /**
     * It reads toTypeName, which okListener stores just before showing the warning, and it ignores
     * the boolean that modifyTransType returns.
     */
    private DialogInterface.OnClickListener mergeListener = 
    	new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	// Merge all transaction record which belong to fromTypeName to typeName
	    	typeListAdapter.getDbTable().
	    		modifyTransType(fromTypeName, toTypeName, true);
	    	// Update the type and transaction table
			typeListAdapter.update();
			transListAdapter.update();
			dialog.dismiss();
		}
	};

	/**
	 * typeName is the existing name the dialog works on; CREATE neither displays it nor uses it.
	 */
	public DbTypeDialog(Context context, TYPE type, TransListAdapter transListAdapter, 
			TypeListAdapter typeListAdapter, String typeName) {
		super(context);
		this.transListAdapter = transListAdapter;
		this.typeListAdapter = typeListAdapter;
		this.fromTypeName = typeName;
		this.dialogType = type;
		
		// The content view must be set before the findViewById lookups below, or they find
		// nothing.
		setContentView(R.layout.old_db_file_type_dialog);
		TextView textView = (TextView) findViewById(R.id.dbFtTextView);
		EditText editText = (EditText) findViewById(R.id.dbFtEditText);
		Button okButton = (Button) findViewById(R.id.dbFtOkButton);
		Button cancelButton = (Button) findViewById(R.id.dbFtCancelButton);
		
		switch (type) {
		case CREATE:
			setTitle(R.string.dTypeTitleC);
			textView.setText(R.string.dTypeTextC);
			okButton.setText(R.string.bAdd);
			cancelButton.setText(R.string.bClose);
			break;
		case DELETE:
			setTitle(R.string.dTypeTitleD);
			textView.setText(R.string.dTypeTextD);
			editText.setText(this.fromTypeName);
			// Locked so that the name sent to deleteTransType is exactly the one passed in.
			editText.setEnabled(false);
			okButton.setText(R.string.bOk);
			cancelButton.setText(R.string.bCancel);
			break;
		case MODIFY:
			setTitle(R.string.dTypeTitleM);
			textView.setText(R.string.dTypeTextM);
			editText.setText(this.fromTypeName);
			okButton.setText(R.string.bOk);
			cancelButton.setText(R.string.bCancel);
			break;
		}
		
		// Setup listeners
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}

}
