/*
 * Shows a book's transactions in the order the table returns them, by date then number. update()
 * reads them again and tells the list to redraw. getView turns each transaction into a
 * trans_list_item row, formatting the packed date, the income, expense or budget name and the
 * amount.
 */
package tw.alrodor.woofdog.easycashaccount.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTransaction;

/**
 * Lists a book's transactions, in the order of getTransListItems().
 */
public class TransListAdapter extends BaseAdapter {
	/**
	 * Indexed by inExp, so 0, 1 and 2 give income, expense and budget; inExp must be one of these
	 * to index the array.
	 */
	private static final int[] IN_EXP_NAMES = {
		R.string.transIncome, R.string.transExpense, R.string.transBudget
	};
	
	private Context context;
	private DbTableBase dbTable;
	private Vector<DbTransaction> transListItems;
	
	public TransListAdapter(Context context, DbTableBase dbTable) {
		this.context = context;
		this.dbTable = dbTable;
		this.transListItems = dbTable.getTransactions();
	}
	
	public DbTableBase getDbTable() {
		return dbTable;
	}
	
	public Vector<DbTransaction> getTransListItems() {
		return transListItems;
	}
	
	public void update() {
		// A new vector replaces the old one, so a vector taken earlier from getTransListItems
		// keeps the old list.
		transListItems = dbTable.getTransactions();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return transListItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return transListItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the transaction's own number, so it stays with the transaction when rows
		// shift.
		return transListItems.get(position).getNo();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView
				: LayoutInflater.from(context).inflate(R.layout.trans_list_item, parent, false);
		DbTransaction trans = transListItems.get(position);
		// Example: year 7, month 3, day 9 is stored as 70309 and shown as 0007/03/09.
		int date = trans.getDate();
		((TextView) view.findViewById(R.id.dateTextView)).setText(String.format("%04d/%02d/%02d",
				DbTransaction.getYearFromDate(date), DbTransaction.getMonthFromDate(date),
				DbTransaction.getDayFromDate(date)));
		((TextView) view.findViewById(R.id.typeTextView)).setText(trans.getType());
		((TextView) view.findViewById(R.id.inExpTextView)).setText(IN_EXP_NAMES[trans.getInExp()]);
		((TextView) view.findViewById(R.id.moneyTextView)).setText(Double.toString(trans.getMoney()));
		((TextView) view.findViewById(R.id.descriptTextView)).setText(trans.getDescription());
		((TextView) view.findViewById(R.id.locationTextView)).setText(trans.getLocation());
		return view;
	}
}
