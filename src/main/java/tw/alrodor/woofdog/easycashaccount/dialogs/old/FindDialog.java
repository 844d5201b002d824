package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbContentActivity;
import tw.alrodor.woofdog.easycashaccount.activities.old.FindActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;
import tw.alrodor.woofdog.easycashaccount.dialogs.WarningDialog;

/**
 * Collects search conditions, runs the query on dbTable and opens FindActivity with the matches.
 */
public class FindDialog extends Dialog {
	
	private DbTableBase dbTable;
	private Context parentContext;

	private View.OnClickListener okListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// First, get all the conditions from UI components, 
			// then do query operation.
			DbTableBase.QueryConditions conds = new DbTableBase.QueryConditions();
			// Bit set of the chosen conditions, passed to queryAND/queryOR: 0x02 date, 0x04 type,
			// 0x08 inExp, 0x10 money, 0x20 description, 0x40 location. Zero means nothing was
			// chosen.
			int condKeys = 0;
			
			// Get the date range.
			CheckBox dateBox = 
				(CheckBox) findViewById(R.id.findDateCheckBox);
			if (dateBox.isChecked()) {
				// DatePicker months run 0 to 11, while getDateFromYMD takes them from 1, hence the
				// +1 below; January becomes 1.
				DatePicker fromDatePicker = 
					(DatePicker) findViewById(R.id.findFromDatePicker);
				DatePicker toDatePicker = 
					(DatePicker) findViewById(R.id.findToDatePicker);
				// Check the date range
				int fromDate = DbTransaction.getDateFromYMD(
						fromDatePicker.getYear(), 
						fromDatePicker.getMonth()+1, 
						fromDatePicker.getDayOfMonth());
				int toDate = DbTransaction.getDateFromYMD(
						toDatePicker.getYear(), 
						toDatePicker.getMonth()+1, 
						toDatePicker.getDayOfMonth());
				// The condition of date range is only valid when "toDate >= fromDate".
				if (toDate < fromDate) {
					// Show an error warning.
					WarningDialog dialog = 
						new WarningDialog(getContext(), R.string.errWarn, 
								R.string.dFindErrDate);
						dialog.show();
					// Every failed check returns with the dialog still open and nothing queried,
					// so the user can correct the input.
					return;
				}
				else {
					// Date condition key
					condKeys = condKeys | 0x02;
					conds.fromDate = fromDate;
					conds.toDate = toDate;
				}
			}
			
			// Get the type condition.
			CheckBox typeBox = 
				(CheckBox) findViewById(R.id.findTypeCheckBox);
			if (typeBox.isChecked()) {
				// Type condition key
				condKeys = condKeys | 0x04;
				conds.type =  
					((EditText)findViewById(R.id.findTypeEditText)).
						getText().toString();
			}
			
			// Get the inExp condition.
			CheckBox inExpBox = 
				(CheckBox) findViewById(R.id.findInExpCheckBox);
			if (inExpBox.isChecked()) {
				// InExp condition key
				condKeys = condKeys | 0x08;
				// The spinner position is stored as inExp: 0 income, 1 expense, 2 budget, matching
				// the order of inExpNames.
				conds.inExp = (byte)(((Spinner)findViewById(R.id.findInExpSpinner)).
						getSelectedItemPosition());
			}
			
			// Get the money range condition.
			CheckBox moneyBox = 
				(CheckBox) findViewById(R.id.findMoneyCheckBox);
			if (moneyBox.isChecked()) {
				String fromMoneyStr = 
					((EditText)findViewById(R.id.findFromMoneyEditText)).getText().toString();
				String toMoneyStr = 
					((EditText)findViewById(R.id.findToMoneyEditText)).getText().toString();
				// Check if it is a valid number, if not, flag an error message.
				try {
					// Both strings are parsed here only to catch bad input. An empty field throws
					// too, so a money range needs both bounds filled in.
					Double.valueOf(fromMoneyStr); // Only test
					Double.valueOf(toMoneyStr); // Only test
				} catch (NumberFormatException e) {
					// Show an error warning.
					WarningDialog dialog = 
						new WarningDialog(getContext(), R.string.errWarn, 
								R.string.dTransErrMoneyFormat);
						dialog.show();
					return;
				}
				double fromMoney = Double.parseDouble(fromMoneyStr);
				double toMoney = Double.parseDouble(toMoneyStr);
				// The condition of money range is only valid when "toMoney >= fromMoney".
				if (toMoney < fromMoney) {
					// Show an error warning.
					WarningDialog dialog = 
						new WarningDialog(getContext(), R.string.errWarn, 
								R.string.dFindErrMoney);
						dialog.show();
						return;
				}
				else {
					// Money condition key
					condKeys = condKeys | 0x10;
					conds.fromMoney = fromMoney;
					conds.toMoney = toMoney;
				}
			}
			
			// Get the description condition.
			CheckBox descriptionBox = 
				(CheckBox) findViewById(R.id.findDescriptCheckBox);
			if (descriptionBox.isChecked()) {
				// Description condition key
				condKeys = condKeys | 0x20;
				conds.description = 
					((EditText)findViewById(R.id.findDescriptEditText)).
						getText().toString();
			}
			
			// Get the location condition.
			CheckBox locationBox = 
				(CheckBox) findViewById(R.id.findLocationCheckBox);
			if (locationBox.isChecked()) {
				// Location condition key
				condKeys = condKeys | 0x40;
				conds.location = 
					((EditText)findViewById(R.id.findLocationEditText)).
						getText().toString();
			}
			
			// Check if user really choose any condition, if no, flag an error message.
			if (condKeys == 0) {
				// Show an error warning.
				WarningDialog dialog = 
					new WarningDialog(getContext(), R.string.errWarn, 
							R.string.dFindErrParams);
					dialog.show();
					return;
			}
			
			// Do the query operation.
			Vector<DbTransaction> results;
			RadioButton allButton = (RadioButton) findViewById(R.id.findAllButton);
			// "All" joins the chosen conditions with AND, "any" with OR. The dialog starts with
			// "any" selected.
			if (allButton.isChecked()) {
				results = dbTable.queryAND(condKeys, conds);
			}
			else { // anyButton
				results = dbTable.queryOR(condKeys, conds);
			}
			
			// Send the data to find activity.
			Bundle bundle = new Bundle();
			// Vector is Serializable, so the whole result list travels in the extras under the key
			// "results", which the receiving activity must read.
			bundle.putSerializable("results", results);
			
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// parentContext is the Context given to the constructor and is used to start
			// FindActivity.
			intent.setClass(parentContext, parentContext instanceof DbContentActivity ? tw.alrodor.woofdog.easycashaccount.activities.FindActivity.class : FindActivity.class);
			parentContext.startActivity(intent);
			
			dismiss();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public FindDialog(Context context, DbTableBase dbTable) {
		super(context);
		this.parentContext = context;
		this.dbTable = dbTable;
		setTitle(R.string.dFindTitle);
		setContentView(R.layout.find_dialog);
		
		setupViewComponent();
	}

	private void setupViewComponent() {
		((RadioButton)findViewById(R.id.findAnyButton)).setChecked(true);
		
		DbTableBase.QueryConditions cond = new DbTableBase.QueryConditions();
		DatePicker datePicker =	
			(DatePicker) findViewById(R.id.findFromDatePicker);
		// The pickers start at the defaults of a fresh QueryConditions. The -1 turns its 1-based
		// month back into DatePicker's 0-based one.
		datePicker.init(
				DbTransaction.getYearFromDate(cond.fromDate),
				DbTransaction.getMonthFromDate(cond.fromDate)-1, 
				DbTransaction.getDayFromDate(cond.fromDate), 
				null);
		DatePicker toDatePicker =	
			(DatePicker) findViewById(R.id.findToDatePicker);
		toDatePicker.init(
				DbTransaction.getYearFromDate(cond.toDate),
				DbTransaction.getMonthFromDate(cond.toDate)-1, 
				DbTransaction.getDayFromDate(cond.toDate), 
				null);

		// prepare the inExp spinner list.
		String[] inExpNames = {
					getContext().getString(R.string.transIncome),
					getContext().getString(R.string.transExpense),
					getContext().getString(R.string.transBudget)
		};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, inExpNames);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		Spinner inExpSpinner = (Spinner) findViewById(R.id.findInExpSpinner);
		inExpSpinner.setAdapter(adapter);
		// Select the income entry
		inExpSpinner.setSelection(0);
		
		// Set up buttons
		Button findOkButton = (Button) findViewById(R.id.findOkButton);
		findOkButton.setOnClickListener(okListener);
		
		Button findCancelButton = (Button) findViewById(R.id.findCancelButton);
		findCancelButton.setOnClickListener(cancelListener);
	}

}
