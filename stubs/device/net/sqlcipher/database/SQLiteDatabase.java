/*
 * Stand-in for SQLCipher (net.sqlcipher.database), whose served AAR holds only device libraries
 * that can't load on this JVM. It hands every call on to android.database.sqlite: the password is
 * accepted and not used, so the database is NOT encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * android.database.sqlite.SQLiteDatabase へ委譲するデータベース
 */
public class SQLiteDatabase {
	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** ネイティブライブラリは不要 */
	public static void loadLibs(Context context) {
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void close() {
		db.close();
	}
}
