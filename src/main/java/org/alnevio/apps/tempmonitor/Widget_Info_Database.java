/*
 * Stores each gauge widget's settings as one row of integer columns in a private SQLite database.
 * Statements are built by joining the int arguments into SQL text. The constructor creates the
 * table if needed, and Widget_Reset reads the rows back as column-to-integer maps to rebuild each
 * widget's update intent.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per gauge widget, all columns INT. Each call opens the database first and closes it
 * again afterwards.
 */
public class Widget_Info_Database
{
	/**
	 * These names are the map keys returned by getIntValues, so Widget_Reset reads rows through
	 * them.
	 */
	public static String COLUMN_ID = "widgetid";
	public static String COLUMN_STYLE = "widgetstyle";
	public static String COLUMN_DATATYPE = "widgetdatatype";
	public static String COLUMN_TEMPFORMAT = "widgettempformat";
	public static String COLUMN_REFRESH_INT = "widgetrefreshinterval";
	public static String COLUMN_PREVIOUS_TEMP = "widgetprevioustemp";

	private static String DBNAME = "TM_WIDGETS_DB";
	private static String TABLENAME = "TM_GAUGE_WIDGETS";
	/**
	 * MODE_PRIVATE keeps the database file readable only by this app.
	 */
	private static int DBTYPE = Context.MODE_PRIVATE;

	private Context c;
	private SQLiteDatabase data;

	public Widget_Info_Database(Context c) {
		this.c = c;
		// The table is created on construction, so a dropped table comes back the next time an
		// instance is made.
		openDB();
		initTable();
	}

	public boolean removeFromList(int id) {
		boolean worked;
		try {
			openDB();
			// The id column has no uniqueness constraint, so if addToList inserted the same id
			// twice, this deletes every such row.
			String q = "DELETE FROM " + TABLENAME + " WHERE " + COLUMN_ID + " = " + id;
			data.execSQL(q);
			closeDB();
			worked = true;
		} catch (Exception e) {
			closeDB();
			worked = false;
		}
		return worked;
	}
	
	public List<Map<String, Integer>> getIntValues() {
		openDB();
		// The condition 1 matches every row; an empty table yields an empty list.
		String q = "SELECT * FROM " + TABLENAME + " where 1 ORDER BY " + COLUMN_ID;
		Cursor r = data.rawQuery(q, null);
		List<Map<String, Integer>> rows = new ArrayList<Map<String, Integer>>();
		while(r.moveToNext()) {
			Map<String, Integer> row = new HashMap<String, Integer>();
			String[] cols = r.getColumnNames();
			for (String column : cols) {
				try {
					// Each row maps every column name to its integer value.
					row.put(column, r.getInt(r.getColumnIndex(column)));
				} catch (NumberFormatException e) {}
			}
			rows.add(row);
		}
		r.close();
		closeDB();
		return rows;
	}

	public boolean addToList(int id, int style, int dataType, int tempFormat, int refreshInt, int prevTemp) {
		boolean worked;
		try {
			openDB();
			// Values are placed in the same order as the column list, which differs from the
			// creation order; listing the columns keeps them aligned.
			String q = 
				"INSERT INTO " + TABLENAME + "( " +
				COLUMN_ID + "," +
				COLUMN_STYLE + "," +
				COLUMN_DATATYPE + "," +
				COLUMN_TEMPFORMAT + "," +
				COLUMN_REFRESH_INT + "," +
				COLUMN_PREVIOUS_TEMP + 
				") VALUES( " +
				id + ", " +
				style + ", " +
				dataType + ", " +
				tempFormat + ", " +
				refreshInt + ", " +
				prevTemp + 
				")";
			data.execSQL(q);
			closeDB();
			worked = true;
		} catch (Exception e) {
			closeDB();
			worked = false;
		}
		return worked;
	}

	public boolean dropTable() {
		boolean worked = false;
		try {
			openDB();
			// Removes all stored widgets at once; the database is closed whether or not this
			// succeeds.
			data.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			worked = true;
		} catch (Exception e) {}
		closeDB();
		return worked;
	}

	private boolean initTable() {
		boolean worked;
		try {
			openDB();
			String q = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ( " +
				COLUMN_ID + " INT, " +
				COLUMN_DATATYPE + " INT, " +
				COLUMN_STYLE + " INT, " +
				COLUMN_TEMPFORMAT + " INT, " +
				COLUMN_REFRESH_INT + " INT, " +
				COLUMN_PREVIOUS_TEMP + " INT "+
				")";
			data.execSQL(q);
			closeDB();
			worked = true;
		} catch (Exception e) {
			closeDB();
			worked = false;
		}
		return worked;
	}

	private void openDB(){
		// An existing handle is reused only while it is still open; otherwise a new one is opened,
		// creating the file if needed.
		if ( data == null || !data.isOpen() ) {
			data = c.openOrCreateDatabase(DBNAME, DBTYPE, null);
		}
	}

	public void closeDB() {
		// Does nothing when no handle was ever opened or it is already closed.
		if ( (data != null) && (data.isOpen()) ) {
			data.close();
		}
	}
}
