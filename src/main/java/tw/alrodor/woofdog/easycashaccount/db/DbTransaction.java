/*
 * Holds one transaction's values, which nothing here changes after construction, and converts
 * between packed yyyymmdd ints and year, month and day.
 */
package tw.alrodor.woofdog.easycashaccount.db;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One transaction of an account book. Dates are ints of the form yyyymmdd, months counted from 1;
 * inExp is 0 for income, 1 for expense and 2 for budget.
 */
public class DbTransaction implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long no;
	private int date;
	private String type;
	private byte inExp;
	private double money;
	private String description;
	private String location;
	
	public DbTransaction(long no, int date, String type, byte inExp, double money,
			String description, String location) {
		this.no = no;
		this.date = date;
		this.type = type;
		this.inExp = inExp;
		this.money = money;
		this.description = description;
		this.location = location;
	}
	
	public long getNo() {
		return no;
	}
	
	public int getDate() {
		return date;
	}
	
	public String getType() {
		return type;
	}
	
	public byte getInExp() {
		return inExp;
	}
	
	public double getMoney() {
		return money;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getLocation() {
		return location;
	}
	
	public static int getDateFromYMD(int year, int month, int day) {
		// Example: year 7, month 3, day 9 packs to 70309; unpacking gives year 70309 / 10000 = 7,
		// month 703 % 100 = 3, day 9. Since month * 100 + day stays below 10000, comparing packed
		// ints orders dates in time.
		return year * 10000 + month * 100 + day;
	}
	
	public static int getYearFromDate(int date) {
		return date / 10000;
	}
	
	public static int getMonthFromDate(int date) {
		return date / 100 % 100;
	}
	
	public static int getDayFromDate(int date) {
		return date % 100;
	}
	
	public static int getDateFromCalendar(Calendar calendar) {
		// Calendar.MONTH counts from 0, hence the + 1.
		return getDateFromYMD(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
	}
}
