/*
 * Edits the description stored in an open db table and refreshes the hosting MainActivity's title
 * with it. The constructor fills the text field from the table and wires two buttons. OK writes
 * the field's text into the same table object the caller passed in, then asks the activity to
 * redraw its title, then closes. Cancel closes and leaves the table unchanged.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;

/**
 * Shows the description of the open db; OK stores the edited one and MainActivity's title follows.
 */
public class DbDescriptDialog extends Dialog {
	
	/**
	 * Kept only so OK can call updateTitle once the new description is stored.
	 */
	private MainActivity activity;
	private DbTableBase dbTable;
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText descEditText = (EditText) findViewById(R.id.dbDescEditText);
			// The description must be stored before updateTitle runs, or the title would still
			// show the old text.
			dbTable.setDescription(descEditText.getText().toString());
			activity.updateTitle();
			dismiss();
		}
	};
	
	/**
	 * Nothing is written, so the edited text is lost and the table keeps its old description.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public DbDescriptDialog(Context context, DbTableBase dbTable) {
		super(context);
		// The context must be a MainActivity, otherwise this cast throws.
		this.activity = (MainActivity) context;
		this.dbTable = dbTable;
		
		setTitle(R.string.dDbTitleDesc);
		setContentView(R.layout.old_db_desc_dialog);
		EditText editText = (EditText) findViewById(R.id.dbDescEditText);
		// The field starts with the stored text, so OK without an edit writes the same description
		// back.
		editText.setText(dbTable.getDescription());
		
		// Setup listeners
		Button okButton = (Button) findViewById(R.id.dbDescOkButton);
		okButton.setOnClickListener(okListener);
		Button cancelButton = (Button) findViewById(R.id.dbDescCancelButton);
		cancelButton.setOnClickListener(cancelListener);
	}
}
