package tw.alrodor.woofdog.easycashaccount.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The same table as DbTableSQLite, kept in memory only and never written to a file.
 */
public class DbTableMemory extends DbTableSQLite {
	public DbTableMemory() {
		open(SQLiteDatabase.create(null));
	}
}
