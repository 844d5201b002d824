/*
 * Keeps a book in three SQLite tables: info for the description and last-modified value, types for
 * type names in insertion order, and trans for the transactions under auto-numbered keys.
 * setFileName closes any open database and opens the named file; open() creates missing tables and
 * the single info row. Every write goes through change(), which refuses with no database open and
 * then moves lastModified on. Reads go through count() and strings(), which give 0 or an empty
 * vector when no database is open.
 */
package tw.alrodor.woofdog.easycashaccount.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * An account book kept in one SQLite file in getDatabaseDir(). The table "info" holds its one row
 * of description and last-modified value, so a copy of the file carries its own.
 */
public class DbTableSQLite extends DbTableBase {
	private String fileName = "";
	/**
	 * Null while no book is open; every query helper checks it before touching SQLite.
	 */
	private SQLiteDatabase db = null;
	
	@Override
	public String getFileName() {
		return fileName;
	}
	
	@Override
	public void setFileName(String fileName) {
		// Closing first means one instance never holds two files open.
		if (db != null) {
			db.close();
			db = null;
		}
		this.fileName = fileName;
		// An empty name leaves db null, so reads return nothing and changes return false.
		if (fileName.length() > 0)
			open(SQLiteDatabase.openOrCreateDatabase(getDatabaseDir() + fileName, null));
	}
	
	/**
	 * Protected so a subclass can hand in a database of its own instead of a file.
	 */
	protected void open(SQLiteDatabase database) {
		db = database;
		db.execSQL("CREATE TABLE IF NOT EXISTS info (description TEXT, lastModified INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS types (name TEXT PRIMARY KEY)");
		// AUTOINCREMENT stops SQLite from reusing the numbers of deleted rows, so a number names
		// one transaction for the life of the file.
		db.execSQL("CREATE TABLE IF NOT EXISTS trans (no INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "date INTEGER, type TEXT, inExp INTEGER, money REAL, description TEXT, location TEXT)");
		// The row is added only when the table is empty, so reopening a file keeps its one row and
		// its description.
		if (count("SELECT COUNT(*) FROM info") == 0)
			db.execSQL("INSERT INTO info VALUES ('', ?)", new Object[] { System.currentTimeMillis() });
	}
	
	@Override
	public String getDescription() {
		Vector<String> values = strings("SELECT description FROM info");
		return values.isEmpty() ? "" : values.get(0);
	}
	
	@Override
	public void setDescription(String description) {
		change("UPDATE info SET description = ?", description);
	}
	
	@Override
	public long getLastModified() {
		// Read through count(), which gives 0 with no book open.
		return count("SELECT lastModified FROM info");
	}
	
	@Override
	public Vector<String> getTransTypes() {
		// rowid order is insertion order, and an UPDATE of the name keeps the rowid, so a renamed
		// type keeps its place.
		return strings("SELECT name FROM types ORDER BY rowid");
	}
	
	@Override
	public boolean addTransType(String type) {
		// A name already present is refused before the insert.
		return !hasType(type) && change("INSERT INTO types VALUES (?)", type);
	}
	
	@Override
	public boolean deleteTransType(String type) {
		return hasType(type) && change("DELETE FROM types WHERE name = ?", type);
	}
	
	@Override
	public boolean modifyTransType(String fromType, String toType, boolean merge) {
		if (!hasType(fromType))
			return false;
		if (hasType(toType)) {
			if (!merge)
				return false;
			// On merge fromType's row is dropped, and the update below moves its transactions onto
			// toType.
			change("DELETE FROM types WHERE name = ?", fromType);
		} else {
			change("UPDATE types SET name = ? WHERE name = ?", toType, fromType);
		}
		// Both branches end here, with transactions of fromType taking toType's name.
		return change("UPDATE trans SET type = ? WHERE type = ?", toType, fromType);
	}
	
	@Override
	public Vector<DbTransaction> getTransactions() {
		Vector<DbTransaction> result = new Vector<DbTransaction>();
		if (db == null)
			return result;
		Cursor cursor = db.rawQuery("SELECT no, date, type, inExp, money, description, location "
				+ "FROM trans ORDER BY date, no", null);
		while (cursor.moveToNext()) {
			result.add(new DbTransaction(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
					(byte) cursor.getInt(3), cursor.getDouble(4), cursor.getString(5), cursor.getString(6)));
		}
		cursor.close();
		return result;
	}
	
	@Override
	public void addTransaction(DbTransaction trans) {
		change("INSERT INTO trans (date, type, inExp, money, description, location) "
				+ "VALUES (?, ?, ?, ?, ?, ?)", trans.getDate(), trans.getType(), trans.getInExp(),
				trans.getMoney(), trans.getDescription(), trans.getLocation());
	}
	
	@Override
	public boolean deleteTransaction(long no) {
		// getTransaction reads all transactions to check the number exists, so an unknown number
		// returns false without writing.
		return getTransaction(no) != null && change("DELETE FROM trans WHERE no = ?", no);
	}
	
	@Override
	public boolean modifyTransaction(DbTransaction trans) {
		return getTransaction(trans.getNo()) != null
				&& change("UPDATE trans SET date = ?, type = ?, inExp = ?, money = ?, description = ?, "
						+ "location = ? WHERE no = ?", trans.getDate(), trans.getType(), trans.getInExp(),
						trans.getMoney(), trans.getDescription(), trans.getLocation(), trans.getNo());
	}
	
	private boolean hasType(String type) {
		return getTransTypes().contains(type);
	}
	
	/**
	 * Runs one change and moves the last-modified value on, to now or at least one past it.
	 */
	private boolean change(String sql, Object... args) {
		if (db == null)
			return false;
		db.execSQL(sql, args);
		// Example: a stored 5000 with the clock at 4000 becomes 5001, and with the clock at 6000
		// becomes 6000, so the value grows even if the clock goes back.
		db.execSQL("UPDATE info SET lastModified = MAX(lastModified + 1, ?)",
				new Object[] { System.currentTimeMillis() });
		return true;
	}
	
	private long count(String sql) {
		if (db == null)
			return 0;
		Cursor cursor = db.rawQuery(sql, null);
		// An empty result gives 0.
		long value = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		cursor.close();
		return value;
	}
	
	private Vector<String> strings(String sql) {
		Vector<String> result = new Vector<String>();
		if (db == null)
			return result;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext())
			result.add(cursor.getString(0));
		cursor.close();
		return result;
	}
}
