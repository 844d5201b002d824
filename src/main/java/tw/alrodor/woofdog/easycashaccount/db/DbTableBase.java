package tw.alrodor.woofdog.easycashaccount.db;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

/**
 * An account book: its transaction types, its transactions, a description and a last-modified
 * value kept inside the book. An empty file name means that no book is open; a table with no book
 * open holds nothing and refuses every change.
 */
public abstract class DbTableBase {
	
	/**
	 * The values that queryAND and queryOR compare with. The key bits passed with them choose
	 * which are used: 0x02 date, 0x04 type, 0x08 inExp, 0x10 money, 0x20 description, 0x40
	 * location. Both date bounds start at today.
	 */
	public static class QueryConditions {
		public int fromDate;
		public int toDate;
		public String type = "";
		public byte inExp = 0;
		public double fromMoney = 0;
		public double toMoney = 0;
		public String description = "";
		public String location = "";
		
		public QueryConditions() {
			fromDate = toDate = DbTransaction.getDateFromCalendar(Calendar.getInstance());
		}
	}
	
	/**
	 * The folder of the book files, ending with '/'.
	 */
	public static String getDatabaseDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOCUMENTS), "easycashaccount");
		dir.mkdirs();
		return dir.getPath() + "/";
	}
	
	/**
	 * The book files in getDatabaseDir(), sorted by name: hidden copies (".name") and SQLite's
	 * own side files ("name-journal") are left out.
	 */
	public static Vector<String> getDatabaseFiles() {
		Vector<String> names = new Vector<String>();
		for (String name : new File(getDatabaseDir()).list()) {
			if (isFileNameOk(name))
				names.add(name);
		}
		Collections.sort(names);
		return names;
	}
	
	/**
	 * A book's file name holds letters, digits, '_' and '.', and does not start with '.'.
	 */
	public static boolean isFileNameOk(String name) {
		return name.matches("[A-Za-z0-9_][A-Za-z0-9_.]*");
	}
	
	public abstract String getFileName();
	
	/**
	 * Closes the open book, then opens the named one in getDatabaseDir(), creating it if needed.
	 * "" leaves no book open.
	 */
	public abstract void setFileName(String fileName);
	
	public abstract String getDescription();
	
	public abstract void setDescription(String description);
	
	/**
	 * Grows with every change of the book.
	 */
	public abstract long getLastModified();
	
	public abstract Vector<String> getTransTypes();
	
	public int getTransTypeNumber() {
		return getTransTypes().size();
	}
	
	/**
	 * @return false if the type exists already
	 */
	public abstract boolean addTransType(String type);
	
	/**
	 * @return false if there is no such type
	 */
	public abstract boolean deleteTransType(String type);
	
	/**
	 * Renames a type and its transactions. Onto an existing type it is refused unless merge is
	 * set: then the transactions of fromType move to toType and fromType goes.
	 */
	public abstract boolean modifyTransType(String fromType, String toType, boolean merge);
	
	/**
	 * The transactions ordered by date, then by number.
	 */
	public abstract Vector<DbTransaction> getTransactions();
	
	public DbTransaction getTransaction(long no) {
		for (DbTransaction trans : getTransactions()) {
			if (trans.getNo() == no)
				return trans;
		}
		return null;
	}
	
	/**
	 * Adds the transaction under a new number.
	 */
	public abstract void addTransaction(DbTransaction trans);
	
	public abstract boolean deleteTransaction(long no);
	
	/**
	 * Replaces the transaction with the same number.
	 */
	public abstract boolean modifyTransaction(DbTransaction trans);
	
	public Vector<DbTransaction> queryAND(int keys, QueryConditions conds) {
		return query(keys, conds, true);
	}
	
	public Vector<DbTransaction> queryOR(int keys, QueryConditions conds) {
		return query(keys, conds, false);
	}
	
	private Vector<DbTransaction> query(int keys, QueryConditions conds, boolean all) {
		Vector<DbTransaction> results = new Vector<DbTransaction>();
		for (DbTransaction trans : getTransactions()) {
			int matched = 0;
			if (trans.getDate() >= conds.fromDate && trans.getDate() <= conds.toDate)
				matched |= 0x02;
			if (trans.getType().equals(conds.type))
				matched |= 0x04;
			if (trans.getInExp() == conds.inExp)
				matched |= 0x08;
			if (trans.getMoney() >= conds.fromMoney && trans.getMoney() <= conds.toMoney)
				matched |= 0x10;
			if (trans.getDescription().contains(conds.description))
				matched |= 0x20;
			if (trans.getLocation().contains(conds.location))
				matched |= 0x40;
			matched &= keys;
			if (all ? matched == keys : matched != 0)
				results.add(trans);
		}
		return results;
	}
}
