/*
 * Sums the money of the transaction vector given to the constructor into income, expense and
 * budget totals, and shows them with a net result of income minus expense plus budget. The
 * calculate button either totals every record or only those whose date lies inclusively between
 * the two date pickers. The pickers start on the first and last day of the current month. Results
 * are only written into the dialog's text views, and the vector is only read.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

public class GrandTotalDialog extends Dialog {
	
	/**
	 * Mode values compared only inside calListener; they come from the state of the All radio
	 * button.
	 */
	private static final int CAL_ALL = 0;
	private static final int CAL_RANGE = 1;
	
	/**
	 * Only iterated, never modified, and read again on each press of the calculate button.
	 */
	private Vector<DbTransaction> trans;
	
	private DatePicker fromDatePicker;
	private DatePicker toDatePicker;
	
	private View.OnClickListener calListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int calUse = 0;
			RadioButton allButton = 
				(RadioButton) findViewById(R.id.grandTotalAllButton);
			if (allButton.isChecked()) {
				calUse = CAL_ALL;
			}
			else {
				calUse = CAL_RANGE;
			}
			
			double totalIncome = 0;
			double totalExpense = 0;
			double totalBudget = 0;
			
			// Example: incomes of 100 and 50, an expense of 30 and a budget of 20 give a result of
			// 100 + 50 - 30 + 20 = 140, shown as "140.0".
			if (calUse == CAL_ALL) {
				for (DbTransaction t : trans) {
					// 0: income, 1: expense, otherwise budget
					if (t.getInExp() == 0) {
						totalIncome += t.getMoney();
					}
					else if (t.getInExp() == 1) {
						totalExpense += t.getMoney();
					}
					else {
						totalBudget += t.getMoney();
					}
				}

				TextView resultText = (TextView) findViewById(R.id.grandTotalResultText);
				resultText.setText(Double.toString(totalIncome - totalExpense + totalBudget));
				TextView incomeText = (TextView) findViewById(R.id.grandTotalIncomeText);
				incomeText.setText(Double.toString(totalIncome));
				TextView expenseText = (TextView) findViewById(R.id.grandTotalExpenseText);
				expenseText.setText(Double.toString(totalExpense));
				TextView budgetText = (TextView) findViewById(R.id.grandTotalBudgetText);
				budgetText.setText(Double.toString(totalBudget));
			}
			else {
				// Get and update the date range from UI components
				Calendar from, to;
				// getInstance starts from the current time; only year, month and day are
				// overwritten below.
				from = Calendar.getInstance();
				to = Calendar.getInstance();
				from.set(Calendar.YEAR, fromDatePicker.getYear());
				// DatePicker months are zero-based like Calendar.MONTH, so the value is copied
				// with no offset.
				from.set(Calendar.MONTH, fromDatePicker.getMonth());
				from.set(Calendar.DAY_OF_MONTH, fromDatePicker.getDayOfMonth());
				
				to.set(Calendar.YEAR, toDatePicker.getYear());
				to.set(Calendar.MONTH, toDatePicker.getMonth());
				to.set(Calendar.DAY_OF_MONTH, toDatePicker.getDayOfMonth());
				int fromDate = DbTransaction.getDateFromCalendar(from);
				int toDate = DbTransaction.getDateFromCalendar(to);
				// With a reversed range nothing is summed and only the result text shows an error,
				// so the other three texts keep whatever an earlier press wrote.
				if (fromDate <= toDate) {
					for (DbTransaction t : trans) {
						// Both ends are inclusive, so records dated on fromDate or toDate are
						// counted.
						if (t.getDate() >= fromDate && t.getDate() <= toDate) {
							// 0: income, 1: expense, otherwise budget
							if (t.getInExp() == 0) {
								totalIncome += t.getMoney();
							}
							else if (t.getInExp() == 1) {
								totalExpense += t.getMoney();
							}
							else {
								totalBudget += t.getMoney();
							}
						}	
					}
					
					TextView resultText = (TextView) findViewById(R.id.grandTotalResultText);
					resultText.setText(Double.toString(totalIncome - totalExpense + totalBudget));
					TextView incomeText = (TextView) findViewById(R.id.grandTotalIncomeText);
					incomeText.setText(Double.toString(totalIncome));
					TextView expenseText = (TextView) findViewById(R.id.grandTotalExpenseText);
					expenseText.setText(Double.toString(totalExpense));
					TextView budgetText = (TextView) findViewById(R.id.grandTotalBudgetText);
					budgetText.setText(Double.toString(totalBudget));
				}
				else {
					((TextView) findViewById(R.id.grandTotalResultText)).
						setText(R.string.dGrandTotalErrRange);
				}
			}
		}
	};
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public GrandTotalDialog(Context context, Vector<DbTransaction> trans) {
		super(context);
		// Store the transaction record vector
		this.trans = trans;
		setTitle(R.string.dGrandTotalTitle);
		setContentView(R.layout.old_grand_total_dialog);
		
		setupViewComponent();
	}

	private void setupViewComponent() {
		RadioButton useButton = (RadioButton) findViewById(R.id.grandTotalAllButton);
		// All mode is preselected, so the first calculation covers every record.
		useButton.setChecked(true);
		
		Calendar date = Calendar.getInstance();
		
		fromDatePicker = (DatePicker) findViewById(R.id.grandTotalFromDatePicker);
		// The range starts on day 1 of the current month.
		fromDatePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, null);

		toDatePicker = (DatePicker) findViewById(R.id.grandTotalToDatePicker);
		// getActualMaximum gives the real month length, for example 30 in April, so the default
		// range covers exactly the current month.
		toDatePicker.init(date.get(Calendar.YEAR), 
				date.get(Calendar.MONTH), date.getActualMaximum(Calendar.DAY_OF_MONTH), null);
		
		Button calButton = (Button) findViewById(R.id.grandTotalCalButton);
		calButton.setOnClickListener(calListener);
		
		Button closeButton = (Button) findViewById(R.id.grandTotalCloseButton);
		closeButton.setOnClickListener(closeListener);
	}

}
