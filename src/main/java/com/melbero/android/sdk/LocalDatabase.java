/*
 * Keeps the SDK's local state in five SQLCipher-encrypted tables and uploads queued activities
 * when connectivity returns. initialize must run first: it creates the single helper and the
 * install UUID that getWritableDb and getReadableDb pass when opening the database, and every
 * static table method reaches the database through those two. Each nested table class builds SQL
 * against its TABLE_NAMES slot and stores most payloads as Gson JSON text, and saved lists and
 * entries carry an expiry of now plus retentionMillis. The connectivity receiver calls
 * uploadActivities, which sends ActivityTable rows to ApiRequests in batches and deletes them once
 * the server answers.
 */
package com.melbero.android.sdk;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

final class LocalDatabase extends SQLiteOpenHelper {

	private static final String TAG = LocalDatabase.class.getSimpleName();

	/**
	 * Index order matters: createTables pairs each slot with one nested table class, each class
	 * addresses its table by index, and loadActivities also names table c literally in its SQL.
	 */
	private static final String[] TABLE_NAMES = {
			"a",
			"b",
			"c",
			"d",
			"e"
	};

	/**
	 * Lifetime given to saved lists and entries: 90,000,000 ms is 25 hours, added to the current
	 * time when rows are written and compared against column b when rows are filtered by expiry.
	 */
	private static final long retentionMillis = 90000000L;

	/**
	 * Set once by initialize; every static accessor dereferences it, so calling a table method
	 * before initialize throws a NullPointerException.
	 */
	private static LocalDatabase instance;

	/**
	 * Must keep the same value for the life of the database file, because each open passes its
	 * string form; initialize reads it from shared preferences, or writes it there on first run.
	 */
	private static UUID installId;

	/**
	 * Stops uploadActivities from starting a second batch while one is in flight; only the upload
	 * callback's finishUpload resets it.
	 */
	private static boolean uploading;

	private static BroadcastReceiver connectivityReceiver = new WakefulBroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores a null intent and any broadcast other than a connectivity change.
			if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}

			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Both connecting and connected count as online here, so an upload can start before
			// the link is fully up.
			boolean isConnected = activeNetwork != null &&
					activeNetwork.isConnectedOrConnecting();

			if (isConnected) {
				uploadActivities();
			}
		}
	};

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A schema upgrade discards all stored data: every table is dropped and then recreated
		// empty.
		dropTables(db);
		onCreate(db);
	}

	/**
	 *  Called from {@link #initialize(Context)}; registers the connectivity receiver that triggers pending uploads.
	 */
	private LocalDatabase(Context context) {
		// Database file name and schema version; raising the version makes onUpgrade wipe and
		// rebuild all tables.
		super(context, "Melbero_sdk.db", null, 3);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// initialize constructs the helper only once, so the shared static receiver is registered
		// only once.
		context.registerReceiver(connectivityReceiver, intentFilter);
	}

	/**
	 * The key array becomes a UNIQUE constraint with ON CONFLICT REPLACE, not a primary key, so
	 * inserting a row whose key columns match an existing row replaces that row. For table a this
	 * yields CREATE TABLE a (_id INTEGER PRIMARY KEY AUTOINCREMENT, e TEXT, f TEXT, UNIQUE (e, f)
	 * ON CONFLICT REPLACE);
	 */
	private String buildCreateTable(String name, ColumnDef[] columns, String[] uniqueKeys) {

		boolean first = true;

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(name).append(" (");

		// The first flag makes separators go only between columns, never before the first one.
		for (ColumnDef column : columns) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(column.name).append(' ').append(column.type);
		}

		// A null key array leaves out the constraint entirely; every caller in createTables passes
		// one.
		if (uniqueKeys != null) {
			sb.append(", UNIQUE (").append(TextUtils.join(", ", uniqueKeys)).append(") ON CONFLICT REPLACE");
		}

		sb.append(");");

		return sb.toString();
	}

	/**
	 * Synchronized and idempotent: only the first call loads the SQLCipher native libraries,
	 * builds the helper and resolves installId, and later calls return without touching the
	 * context.
	 */
	public static synchronized void initialize(Context context) {

		if (instance == null) {
			// The native libraries have to be loaded before the helper is built or any database is
			// opened.
			SQLiteDatabase.loadLibs(context);

			instance = new LocalDatabase(context);

			// The database password is a random UUID kept in the shared preferences.
			SharedPreferences sharedPreferences = context.getSharedPreferences("sftsgv", Context.MODE_PRIVATE);
			String uuidString = sharedPreferences.getString("lpfnio", "");

			// An empty stored string means first run, so a new random UUID is generated and saved
			// with apply; otherwise the saved string is parsed back into the same UUID.
			if (uuidString.isEmpty()) {
				installId = UUID.randomUUID();
				sharedPreferences.edit().putString("lpfnio", installId.toString()).apply();
			} else {
				installId = UUID.fromString(sharedPreferences.getString("lpfnio", ""));
			}
		}
	}

	/**
	 *  Internal helper method to create all tables with their column sets.
	 *  @param db Given {@link SQLiteDatabase}.
	 */
	private void createTables(SQLiteDatabase db) {
		// The five statements run in TABLE_NAMES order inside onCreate, each using the column set
		// and key of its class.
		db.execSQL(buildCreateTable(TABLE_NAMES[0], StringPairTable.columns, StringPairTable.primaryKey));
		db.execSQL(buildCreateTable(TABLE_NAMES[1], EntryListTable.columns, EntryListTable.primaryKey));
		db.execSQL(buildCreateTable(TABLE_NAMES[2], ActivityTable.columns, ActivityTable.primaryKey));
		db.execSQL(buildCreateTable(TABLE_NAMES[3], ExpiringValueTable.columns, ExpiringValueTable.primaryKey));
		db.execSQL(buildCreateTable(TABLE_NAMES[4], FenceTable.columns, FenceTable.primaryKey));
	}

	/**
	 *  Internal helper method to clean up an associated table.
	 *  @param table Given table name.
	 */
	private static void clearTable(String table) {
		// Deletes every row without a WHERE clause but keeps the table and its schema.
		getWritableDb().delete(table, null, null);
		releaseDb();
	}

	/**
	 *  Internal helper method to drop all tables.
	 *  @param db Given {@link SQLiteDatabase}.
	 */
	private void dropTables(SQLiteDatabase db) {
		// IF EXISTS lets the drop succeed even for a table that was never created at the old
		// version.
		for (String s : TABLE_NAMES) {
			db.execSQL("DROP TABLE IF EXISTS " + s + ";");
		}
	}

	/**
	 * Table a holds key/value pairs in columns e and f; savePair empties it before inserting, so
	 * it holds at most one pair.
	 */
	public static final class StringPairTable implements BaseColumns {

		public static final ColumnDef[] columns = {
				new ColumnDef(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
				new ColumnDef("e", "TEXT"),
				new ColumnDef("f", "TEXT")
		};

		public static final String[] primaryKey = new String[] { "e", "f" };

		/**
		 * Empties all five tables, then closes the handle instead of calling releaseDb.
		 */
		public static void clearAllTables() {
			SQLiteDatabase db = getWritableDb();
			for (int i = 0; i < TABLE_NAMES.length; ++i)
				db.delete(TABLE_NAMES[i], null, null);
			db.close();
		}

		/**
		 *  Internal helper method to store a key/value pair, replacing any stored pair.
		 *  @param key Given {@link String} to be stored as key.
		 *  @param value Given {@link String} to be stored as value.
		 */
		public static void savePair(@NonNull final String key, @NonNull final String value) {
			SQLiteDatabase db = getWritableDb();
			ContentValues cv = new ContentValues(2);
			cv.put(columns[1].name, key);
			cv.put(columns[2].name, value);

			// Deleting every row first replaces the whole table, not only a pair with the same
			// key.
			db.delete(TABLE_NAMES[0], null, null);
			db.insert(TABLE_NAMES[0], null, cv);

			releaseDb();
		}

		/**
		 *  Internal helper method to load a key/value pair.
		 *  @param entry Given value.
		 */
		public static void loadPair(@NonNull final String[] entry) {
			Cursor c = null;
			String key;
			String value;
			try {
				c = getReadableDb().query(TABLE_NAMES[0], new String[]{"e", "f"},
						null, null, null, null, null);
				// Each row overwrites entry, so when there are several rows the last one read
				// wins; an array shorter than two slots is left untouched.
				if (c.moveToFirst()) {
					do {
						if (entry.length < 2)
							break;

						key = c.getString(c.getColumnIndexOrThrow("e"));
						value = c.getString(c.getColumnIndexOrThrow("f"));

						entry[0] = key;
						entry[1] = value;

					} while (c.moveToNext());
				}
				c.close();
			}
			catch (IllegalArgumentException iae) { /*nop*/ }
			finally {
				if (c != null)
					c.close();
				releaseDb();
			}
		}
	}

	/**
	 * Table b stores one JSON list of ValidWifi together with its expiry time in column b.
	 */
	public static final class EntryListTable implements BaseColumns {

		public static final ColumnDef[] columns = {
				new ColumnDef(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
				new ColumnDef("b", "INTEGER"),
				new ColumnDef("a", "TEXT")
		};

		public static final String[] primaryKey = new String[] { _ID };

		/**
		 *  Internal helper method to load a list of items.
		 *  @param entries Given value.
		 */
		public static boolean loadItems(@NonNull final List<ValidWifi> entries) {
			Cursor c = null;
			List<ValidWifi> tmp = null;
			try {
				// Only entries that have not expired yet.
				c = getReadableDb().query(TABLE_NAMES[1], new String[] {
								columns[2].name },
						columns[1].name + " > " + System.currentTimeMillis(), null, null, null, null
				);
				// The caller's list is cleared once the query succeeds, so it ends up empty when
				// nothing unexpired is stored.
				entries.clear();
				if (c.moveToFirst()) {
					do {
						// Each row replaces tmp; saveItems keeps at most one row, so at most one
						// list is parsed.
						Type tt = new TypeToken<List<ValidWifi>>() {}.getType();
						tmp = new Gson().fromJson(c.getString(c.getColumnIndexOrThrow(columns[2].name)), tt);
					} while (c.moveToNext());
				}
			} catch (IllegalArgumentException iae) { /*nop*/ }
			finally {
				if (c != null)
					c.close();
				releaseDb();
			}

			boolean result = false;

			// Returns true only when a list was parsed and has at least one element, which is
			// appended to the cleared caller list.
			if (tmp != null) {
				entries.addAll(tmp);
				result = !entries.isEmpty();
			}

			return result;
		}

		/**
		 *  Internal helper method to store the list of items until retentionMillis from now,
		 *  replacing the stored list.
		 *  @param entries Given value.
		 */
		public static void saveItems(@NonNull final List<ValidWifi> entries) {
			ContentValues cv = new ContentValues(2);
			// Expiry example: a list saved at time T is returned by loadItems until T + 90,000,000
			// ms.
			cv.put(columns[1].name, System.currentTimeMillis() + retentionMillis);
			cv.put(columns[2].name, new Gson().toJson(entries));
			SQLiteDatabase db = getWritableDb();
			db.delete(TABLE_NAMES[1], null, null);
			db.insert(TABLE_NAMES[1], null, cv);
			releaseDb();
		}
	}

	/**
	 * Table d keys rows by column c, which is unique with replace-on-conflict, and keeps an expiry
	 * time in column b and JSON in column a.
	 */
	public static final class ExpiringValueTable implements BaseColumns {

		private static final ColumnDef[] columns = {
				new ColumnDef(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
				new ColumnDef("c", "TEXT"),
				new ColumnDef("b", "INTEGER"),
				new ColumnDef("a", "TEXT"),
				new ColumnDef("d", "TEXT")
		};

		private static final String[] primaryKey = new String[] { "c" };

		/**
		 *  Internal helper method to load a value for a certain key.
		 *  @param rawTableKey Given key.
		 *
		 */
		public static String getValue(@NonNull final String rawTableKey) {
			Cursor c = null;
			// The empty string is returned when no row matches or any exception occurs; column c
			// is unique, so at most one row can match.
			String value = "";
			StringBuilder sb = new StringBuilder();
			// sqlEscapeString quotes the key so that quotes inside it stay part of the literal;
			// String.valueOf turns a null key into the text null.
			sb.append(columns[1].name).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(rawTableKey)));
			try {
				c = getReadableDb().query(TABLE_NAMES[3], new String[] {
						columns[1].name, columns[4].name },
						sb.toString(), null, null, null, null
				);
				if (c.moveToFirst()) {
					do {
						value = c.getString(c.getColumnIndexOrThrow(columns[4].name));
					} while (c.moveToNext());
				}
			}
			catch (Exception e) { /*nop*/ }
			finally {
				if (c != null)
					c.close();
			}

			return value;
		}

		/**
		 *  Internal helper method to load the stored entries matching the given codes.
		 *  @param entries Given value.
		 *  @param includeExpired Internal helper flag to define whether to include expired items or not
		 */
		public static List<WifiApFull> loadEntries(@NonNull final List<NetworkEntry> entries, boolean includeExpired) {
			Cursor c = null;
			List<WifiApFull> tmp = new ArrayList<>();

			// An empty code list returns an empty list without opening the database.
			if (!entries.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("(");
				for (int i = 0; i < entries.size(); ++i) {
					final String whereCapture = entries.get(i).code;
					if (i > 0)
						sb.append(" OR ");
					sb.append(columns[1].name).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(whereCapture)));
				}
				// Example with codes X and Y and includeExpired false: (c = 'X' OR c = 'Y') AND b
				// > now; with true only the parenthesized OR part is used.
				if (!includeExpired)
					sb.append(") AND ").append(columns[2].name).append(" > ").append(System.currentTimeMillis());
				else
					sb.append(")");
				try {
					c = getReadableDb().query(TABLE_NAMES[3], new String[]{
									columns[1].name, columns[3].name }, sb.toString(), null, null,
							null, null
					);

					if (c.moveToFirst()) {
						do {
							// Each matching row's column a is parsed back into a WifiApFull; no
							// ORDER BY is given, so the result need not follow the order of the
							// codes.
							tmp.add(new Gson().fromJson(c.getString(c.getColumnIndexOrThrow(columns[3].name)), WifiApFull.class));
						} while (c.moveToNext());
					}
				} catch (IllegalArgumentException iae) { /*nop*/ }
				finally {
					if (c != null)
						c.close();
				}
			}

			return tmp;
		}

		/**
		 *  Internal helper method to store the entries under their BSSID until retentionMillis
		 *  from now; a stored entry with the same code is replaced.
		 *  @param entries Given value.
		 */
		public static void saveEntries(@NonNull final List<WifiApFull> entries) {
			Gson gson = new Gson();
			// One expiry time is computed for the whole batch, so entries saved together all
			// expire at the same moment.
			long expiry = System.currentTimeMillis() + retentionMillis;
			SQLiteDatabase db = getWritableDb();
			for (WifiApFull entry : entries) {
				ContentValues cv = new ContentValues(3);
				cv.put(columns[1].name, entry.bssid);
				cv.put(columns[2].name, expiry);
				cv.put(columns[3].name, gson.toJson(entry));
				// The table is not cleared first; the unique constraint on column c replaces an
				// older row with the same BSSID and so resets its expiry.
				db.insert(TABLE_NAMES[3], null, cv);
			}
			releaseDb();
		}
	}

	/**
	 * Table c is a queue of activity JSON, ordered by the insertion time in column b.
	 */
	public static final class ActivityTable implements BaseColumns {

		private static final ColumnDef[] columns = {
				new ColumnDef(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
				new ColumnDef("b", "INTEGER"),
				new ColumnDef("a", "TEXT")
		};

		private static final String[] primaryKey = new String[] { _ID };

		/**
		 *  Internal helper method to load up to 50 stored activities, ordered by column b.
		 *  @param activities Given value.
		 *  @return Largest value of column b among the loaded activities.
		 */
		public static long loadActivities(@NonNull final List<JsonObject> activities) {
			Cursor c = null;
			JsonObject tmp = null;
			long distinctMax = 0;
			try {
				// The oldest 50 rows come first, so each batch drains the queue from its head.
				c = getReadableDb().rawQuery("SELECT * FROM c ORDER BY b ASC LIMIT 50", null);

				if (c.moveToFirst()) {
					long tv;
					Gson gson = new Gson();
					do {
						tmp = gson.fromJson(
								c.getString(c.getColumnIndexOrThrow(columns[2].name)),
								JsonObject.class
						);
						activities.add(tmp);
						tv = c.getLong(c.getColumnIndexOrThrow(columns[1].name));
						// Tracks the largest timestamp read: rows with b = 100, 200 and 300 return
						// 300, and an empty table returns 0.
						if (tv > distinctMax)
							distinctMax = tv;
					} while (c.moveToNext());
				}
			} catch (IllegalArgumentException iae) {
				/*nop*/
			} finally {
				if (c != null)
					c.close();
				releaseDb();
			}

			return distinctMax;
		}

		/**
		 *  Internal helper method to queue one activity, ordered by the time it is stored.
		 *  @param activity Given value.
		 */
		public static void saveActivity(@NonNull final JsonObject activity) {
			ContentValues cv = new ContentValues(2);
			// The current time in milliseconds becomes the sort key; two activities saved in the
			// same millisecond share it.
			cv.put(columns[1].name, System.currentTimeMillis());
			cv.put(columns[2].name, activity.toString());
			getWritableDb().insert(TABLE_NAMES[2], null, cv);
			releaseDb();
		}

		/**
		 *  Internal helper method to remove the activities up to a given value of column b.
		 *  @param distinctMax Largest value of column b to get removed from the table.
		 */
		public static void deleteActivitiesBefore(long distinctMax) {
			StringBuilder sb = new StringBuilder();
			// Deletes every row with b at or below the limit, so passing the value from
			// loadActivities removes that batch along with any row carrying the same or an earlier
			// timestamp.
			sb.append(ActivityTable.columns[1].name).append(" <= ").append(distinctMax);
			getWritableDb().delete(TABLE_NAMES[2], sb.toString(), null);
			releaseDb();
		}

		/**
		 *  Internal helper method to check for stored activities.
		 *  @return Determine whether there are any entries to be worked with.
		 */
		public static boolean hasActivities() {
			Cursor c = null;
			boolean result = false;
			try {
				c = getReadableDb().query(TABLE_NAMES[2], null, null, null, null, null, null);
				// Fetches all rows just to count them; any exception counts as no activities.
				result = c.getCount() > 0;
			}
			catch (Exception e) {
				/*nop*/
			}
			finally {
				if (c != null)
					c.close();
				releaseDb();
			}

			return result;
		}

		/**
		 *  Internal helper method to remove all stored activities.
		 */
		public static void clearActivities() {
			clearTable(TABLE_NAMES[2]);
		}

	}

	/**
	 * Table e stores each Fence as JSON under its composite key in column g, which is unique with
	 * replace-on-conflict.
	 */
	public static final class FenceTable implements BaseColumns {

		private static final ColumnDef[] columns = {
				new ColumnDef(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
				new ColumnDef("g", "TEXT"),
				new ColumnDef("a", "TEXT")
		};

		private static final String[] primaryKey = new String[] { "g" };

		public static List<Fence> loadFences(@Nullable final List<String> compositeKeys) {
			Cursor c = null;
			List<Fence> tmp = new ArrayList<>();

			// A null or empty key list returns an empty list without running a query.
			if (compositeKeys != null && !compositeKeys.isEmpty()) {
				StringBuilder sb = null;
				final int size = compositeKeys.size();
				if (size > 0) {
					for (int i = 0; i < size; ++i) {
						if (sb == null) {
							sb = new StringBuilder();
							// The first key starts the clause and each further key adds an OR, so
							// keys k1 and k2 give g = 'k1' OR g = 'k2'.
							sb.append(FenceTable.columns[1].name).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(compositeKeys.get(i))));
						}
						else
							sb.append(" OR ").append(FenceTable.columns[1].name).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(compositeKeys.get(i))));
					}

					if (sb != null) {
						try {
							c = getReadableDb().query(TABLE_NAMES[4], new String[]{
											FenceTable.columns[1].name,
											FenceTable.columns[2].name
									}, sb.toString(), null, null, null, null
							);
							if (c.moveToFirst()) {
								Gson gson = new Gson();
								do {
									// Any exception while reading, a parse failure included, is
									// swallowed, and the fences read up to that point are
									// returned.
									tmp.add(gson.fromJson(c.getString(c.getColumnIndexOrThrow(FenceTable.columns[2].name)), Fence.class));
								} while (c.moveToNext());
							}
						} catch (Exception e) {
						/*nop*/
						} finally {
							if (c != null)
								c.close();
							releaseDb();
						}
					}
				}
			}

			return tmp;
		}

		/**
		 *  Internal helper method to remove all stored fences.
		 */
		public static void clearFences() {
			clearTable(TABLE_NAMES[4]);
		}

		public static void saveFences(@Nullable final List<Fence> fences, boolean clearTable) {
			// With clearTable set the table is emptied even when fences is null or empty, which
			// leaves no fences stored.
			if (clearTable)
				clearFences();
			if (fences != null && !fences.isEmpty()) {
				Gson gson = new Gson();
				try {
					final int size = fences.size();
					for (int i = 0; i < size; ++i) {
						Fence fence = fences.get(i);
						ContentValues cv = new ContentValues();
						// The composite key is the unique column, so saving a fence whose key is
						// already stored replaces that row.
						cv.put(FenceTable.columns[1].name, fence.compositeKey());
						cv.put(FenceTable.columns[2].name, gson.toJson(fence, Fence.class));
						getWritableDb().insert(TABLE_NAMES[4], null, cv);
					}
				} finally {
					releaseDb();
				}
			}
		}

		public static void deleteFences(@Nullable final List<String> ids) {
			StringBuilder sb = null;
			if (ids != null && !ids.isEmpty()) {
				final int size = ids.size();
				if (size > 0) {
					for (int i = 0; i < size; ++i) {
						if (sb == null) {
							sb = new StringBuilder();
							// Builds the same OR clause as loadFences, matching the ids against
							// composite key column g.
							sb.append(FenceTable.columns[1].name).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(ids.get(i))));
						}
						else
							sb.append(" OR ").append(FenceTable.columns[1].name).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(ids.get(i))));
					}
					if (sb != null) {
						try {
							getWritableDb().delete(TABLE_NAMES[4], sb.toString(), null);
						} finally {
							releaseDb();
						}
					}
				}
			}
		}

	}

	/**
	 * Both accessors open through the single helper and pass installId, so both depend on
	 * initialize having set instance and installId.
	 */
	private static SQLiteDatabase getWritableDb() {
		return instance.getWritableDatabase(installId.toString());
	}

	private static SQLiteDatabase getReadableDb() {
		return instance.getReadableDatabase(installId.toString());
	}

	/**
	 *  Called after each database access; currently does nothing.
	 */
	@SuppressWarnings("EmptyMethod")
    private static void releaseDb() {
	}

	/**
	 *  Starts uploading the locally stored activities unless an upload is already running.
	 */
	private static void uploadActivities() {

		// The flag check and the row check come first, so a connectivity event during an upload or
		// with an empty queue does nothing.
		if (!uploading && ActivityTable.hasActivities()) {
			uploading = true;

			List<JsonObject> tmp = new ArrayList<>();
			// distinctMax is the newest timestamp in this batch; it travels with the request so
			// the callbacks know which rows to delete.
			final long distinctMax = ActivityTable.loadActivities(tmp);

			JsonObject upload = new JsonObject();

			final int counter = tmp.size();
			JsonArray events = new JsonArray();
			for (int i = 0; i < counter; ++i)
				events.add(tmp.get(i));

			upload.add("activities", events);
			// Sent in seconds as a decimal, so 12345 ms becomes 12.345.
			upload.addProperty("current_time", System.currentTimeMillis() / 1000.);

			ApiRequests.sendPendingZoneEvents(
					upload, distinctMax,
					new ApiRequests.ApiCallbackWithData<JsonObject, Long>() {

						// Set only after a successful upload; it decides whether finishUpload
						// starts the next batch right away.
						private boolean hasMore = false;

						@Override
						public void onSuccess(@NonNull JsonObject data, @NonNull Long data2) {
							ActivityTable.deleteActivitiesBefore(data2);
							hasMore = ActivityTable.hasActivities();
							finishUpload(data2);
						}

						@Override
						public void onError(@NonNull InternalException exception, @NonNull Long data, @NonNull String message) {
							// A 400 drops this batch, a 401 drops the whole queue, and any other
							// code keeps the rows for a later connectivity event.
							if (exception.getCode() == 400)
								ActivityTable.deleteActivitiesBefore(data);
							else if (exception.getCode() == 401)
								ActivityTable.clearActivities();

							finishUpload(data);
						}

						public void finishUpload(@NonNull Long data) {
							// The flag is cleared before the recursive call; otherwise the next
							// uploadActivities would see an upload running and return.
							uploading = false;
							if (hasMore) {
								uploadActivities();
							}
						}
					}
			);
		}
	}

	/**
	 * Pairs a column name with its SQL type, which buildCreateTable joins with a space.
	 */
	private static final class ColumnDef {

		private final String name;

		private final String type;

		public ColumnDef(@NonNull String name, @NonNull String type) {
			this.name = name;
			this.type = type;
		}

	}

}
