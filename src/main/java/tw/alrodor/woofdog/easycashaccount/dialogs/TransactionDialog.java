/*
 * Edits one transaction of the book behind a TransListAdapter. The constructor reads the type
 * names once, and setupViewComponent fills both spinners and, for every type but CREATE, copies
 * the stored transaction into the fields. On OK a DELETE removes transaction transNo; the others
 * check the amount, build a DbTransaction from the fields and either replace transNo (MODIFY) or
 * add it under a new number. The list is then refreshed and the dialog closed. A rejected amount
 * shows a warning and leaves the dialog open.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.adapters.TransListAdapter;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

/**
 * Creates a transaction, creates one from a copy of transaction transNo (CREATE_AS), or deletes
 * or modifies transaction transNo.
 */
public class TransactionDialog extends Dialog {
	
	public enum TYPE {
		CREATE, CREATE_AS, DELETE, MODIFY
	};
	
	private TYPE dialogType;
	private TransListAdapter transListAdapter;
	private DbTableBase dbTable;
	/**
	 * The transaction to delete, modify or copy; CREATE passes it into the new DbTransaction, but
	 * only MODIFY writes under it.
	 */
	private long transNo;
	/**
	 * Read once in the constructor; the type spinner is built from this vector, so its positions
	 * index it.
	 */
	private Vector<String> types;
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deleting reads none of the fields.
			if (dialogType == TYPE.DELETE) {
				dbTable.deleteTransaction(transNo);
			} else {
				String moneyText = ((EditText) findViewById(R.id.transMoneyEditText)).getText().toString();
				// An empty amount is refused before parsing, with its own message.
				if (moneyText.length() <= 0) {
					new WarningDialog(getContext(), R.string.errWarn, R.string.dTransErrFillParam).show();
					return;
				}
				double money;
				try {
					money = Double.parseDouble(moneyText);
				} catch (NumberFormatException e) {
					new WarningDialog(getContext(), R.string.errWarn, R.string.dTransErrMoneyFormat).show();
					return;
				}
				DatePicker datePicker = (DatePicker) findViewById(R.id.transDatePicker);
				// The picker's month counts from 0, so 1 is added for the yyyymmdd form. The type
				// is the vector entry at the spinner's position, and inExp is the second spinner's
				// position, whose items are listed as income, expense, budget to match 0, 1, 2.
				DbTransaction trans = new DbTransaction(transNo,
						DbTransaction.getDateFromYMD(datePicker.getYear(), datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()),
						types.get(((Spinner) findViewById(R.id.transTypeSpinner)).getSelectedItemPosition()),
						(byte) ((Spinner) findViewById(R.id.transInExpSpinner)).getSelectedItemPosition(),
						money,
						((EditText) findViewById(R.id.transDescriptEditText)).getText().toString(),
						((EditText) findViewById(R.id.transLocationEditText)).getText().toString());
				// CREATE and CREATE_AS both add, and the table gives the added transaction a new
				// number.
				if (dialogType == TYPE.MODIFY)
					dbTable.modifyTransaction(trans);
				else
					dbTable.addTransaction(trans);
			}
			// The adapter reads the table again so the list shows the change.
			transListAdapter.update();
			dismiss();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public TransactionDialog(Context context, TYPE type, TransListAdapter transListAdapter, long transNo) {
		super(context);
		this.dialogType = type;
		this.transListAdapter = transListAdapter;
		this.dbTable = transListAdapter.getDbTable();
		this.transNo = transNo;
		this.types = dbTable.getTransTypes();
		
		setContentView(R.layout.transaction_dialog);
		// CREATE_AS shares CREATE's title.
		setTitle(type == TYPE.DELETE ? R.string.dTransTitleD
				: type == TYPE.MODIFY ? R.string.dTransTitleM : R.string.dTransTitleC);
		setupViewComponent();
	}
	
	private void setupViewComponent() {
		Spinner typeSpinner = (Spinner) findViewById(R.id.transTypeSpinner);
		typeSpinner.setAdapter(spinnerAdapter(types.toArray(new String[0])));
		Spinner inExpSpinner = (Spinner) findViewById(R.id.transInExpSpinner);
		inExpSpinner.setAdapter(spinnerAdapter(new String[] {
				getContext().getString(R.string.transIncome),
				getContext().getString(R.string.transExpense),
				getContext().getString(R.string.transBudget) }));
		DatePicker datePicker = (DatePicker) findViewById(R.id.transDatePicker);
		EditText moneyEdit = (EditText) findViewById(R.id.transMoneyEditText);
		EditText descriptEdit = (EditText) findViewById(R.id.transDescriptEditText);
		EditText locationEdit = (EditText) findViewById(R.id.transLocationEditText);
		
		int date = DbTransaction.getDateFromCalendar(Calendar.getInstance());
		// CREATE starts from today; if transNo names no transaction, the fields also keep their
		// defaults and today's date.
		DbTransaction trans = (dialogType == TYPE.CREATE) ? null : dbTable.getTransaction(transNo);
		if (trans != null) {
			date = trans.getDate();
			// A type missing from the list gives -1, which Math.max turns into the first entry.
			typeSpinner.setSelection(Math.max(0, types.indexOf(trans.getType())));
			inExpSpinner.setSelection(trans.getInExp());
			moneyEdit.setText(Double.toString(trans.getMoney()));
			descriptEdit.setText(trans.getDescription());
			locationEdit.setText(trans.getLocation());
		}
		// The picker's month counts from 0; example: 70309 opens it at year 7, month index 2, day
		// 9.
		datePicker.init(DbTransaction.getYearFromDate(date), DbTransaction.getMonthFromDate(date) - 1,
				DbTransaction.getDayFromDate(date), null);
		// For DELETE the fields only show what will be removed, so none can be edited.
		if (dialogType == TYPE.DELETE) {
			View[] views = { datePicker, typeSpinner, inExpSpinner, moneyEdit, descriptEdit, locationEdit };
			for (View view : views)
				view.setEnabled(false);
		}
		
		findViewById(R.id.transOkButton).setOnClickListener(okListener);
		findViewById(R.id.transCancelButton).setOnClickListener(cancelListener);
	}
	
	private ArrayAdapter<String> spinnerAdapter(String[] names) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		return adapter;
	}
}
