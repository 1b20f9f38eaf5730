/*
 * Keeps a local SQLite record of known tags in two tables: one row per tag MAC in "tags" and a
 * cached company id per MAC in "tag_companies". The class is a SQLiteOpenHelper, normally reached
 * through the get() singleton. Most methods are synchronized on that one instance, and each reads
 * or writes rows keyed by MAC. Writers update the row if it exists and otherwise insert a
 * placeholder row. Session keys go through KeystoreHelper on the way in and out. Server request
 * and response objects are stored as Gson JSON text, and the pending-register flag links
 * saveServerRequest, saveServerResponse and getPendingRegisterTagConnections.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.secrets.KeystoreHelper;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagDb extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "tags.talvario.db";
	/**
	 * onUpgrade throws unless the version it is asked to reach equals this constant, so a schema
	 * change needs both this number and a matching case in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 6;

	private static final String TAGS_TABLE_NAME = "tags";

	private static final String TAG_COMPANIES_TABLE_NAME = "tag_companies";

	public static TagDb instance = null;

	/**
	 * buildTagSummary reads this projection by position, so reordering these names changes which
	 * field each index returns.
	 */
	public static final String[] summaryColumns = {
		"mac",
		"is_connected",
		"hardware_version_major",
		"hardware_version_minor",
		"firmware_version_major",
		"firmware_version_minor",
		"battery",
		"last_connection_ts",
		"trip_count",
		"phone_connection_count",
		"firmware_version_beta",
		"firmware_version_app_id",
		"lat",
		"lon",
		"epoch",
		"tag_connection_count",
		"connect_blacklist_time" };

	/**
	 * getSessionKeyStringFromDatabase relies on this order: plain key at 1 or 2, hash at that
	 * index + 2, encrypted key at that index + 4.
	 */
	public static final String[] sessionKeyColumns = {
		"mac",
		"primary_session_key",
		"secondary_session_key",
		"primary_session_key_hash",
		"secondary_session_key_hash",
		"primary_session_key_encrypted",
		"secondary_session_key_encrypted" }
	;

	/**
	 * getTagConnectionBlacklistTime reads index 1 of this projection as the expiry time.
	 */
	public static final String[] blacklistColumns = {
		"mac",
		"connect_blacklist_time" };

	public final String[] macColumn = { "mac" };
	public final String[] companyIdColumn = { "company_id" };
	public static final String[] phoneConnectionColumns = { "phone_connection_count" };
	/**
	 * Encrypts session keys in putSessionKeyValues and decrypts them in
	 * getSessionKeyStringFromDatabase.
	 */
	public final KeystoreHelper sessionKeyCipher;

	/**
	 * Lazily builds the single shared instance on the application context, so a passed Activity is
	 * not held. Synchronizing on the class keeps two threads from building two helpers.
	 */
	public static synchronized TagDb get(Context context) {
		if (instance == null) {
			CLog.d("TagDb", "get");
			KeystoreHelper sessionKeyCipher = KeystoreHelper.getInstance(context);
			instance = new TagDb(context.getApplicationContext(), sessionKeyCipher);
		}
		return instance;
	}

	public TagDb(Context context, KeystoreHelper sessionKeyCipher) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		CLog.d("TagDb", "init");

		// Runs before anything else touches the database, so the first getWritableDatabase call,
		// and any onCreate or onUpgrade, happens here. Every row then starts disconnected, because
		// nothing is connected when a new process begins.
		clearConnectedTags();
		this.sessionKeyCipher = sessionKeyCipher;

		// Pruning runs once per construction, which with the singleton means once per process.
		deleteExpiredRows();
	}

	/**
	 * Delete expired tags and cached company ids.
	 */
	private void deleteExpiredRows() {
		final long now = Clock.now();
		// 14 * 24 * 3600 fits in an int (1,209,600) before the long multiply, giving 1,209,600,000
		// ms, which is 14 days. Rows last connected before that are deleted.
		long oldestTs = now - 14 * 24 * 3600 * 1000L;
		int deletedRows = getDatabase().delete(TAGS_TABLE_NAME, "last_connection_ts < ?", new String[]{Long.toString(oldestTs)});
		if (deletedRows > 0) {
			CLog.i("TagDb", null, "cleaning " + deletedRows + " tags from db", null);
		}

		// Sp.getPreferenceAsLong is passed 4 hours (14,400,000 ms) both as a long and as a string.
		// Company ids whose update_ts is older than the interval it returns are dropped.
		long cacheInterval = Sp.getPreferenceAsLong(Sp.get(), 4 * 3600 * 1000L, "tag_company_id_cache_duration", "14400000");
		long oldestCompanyTs = now - cacheInterval;
		deletedRows = getDatabase().delete(TAG_COMPANIES_TABLE_NAME, "update_ts < ?", new String[]{Long.toString(oldestCompanyTs)});
		if (deletedRows > 0) {
			CLog.i("TagDb", null, "cleaning " + deletedRows + " tag_companies from db", null);
		}

	}

	/**
	 * Resets the register bookkeeping for one tag so getPendingRegisterTagConnections skips it and
	 * both loaders return null. If there is no row for the MAC, the update changes nothing.
	 */
	public synchronized void clearServerState(String tagMacAddress) {
		@SuppressWarnings("CachedNumberConstructorCall")
		ContentValues cv = new ContentValues();
		cv.put("is_pending_register", Integer.valueOf(0));
		cv.putNull("register_request");
		cv.putNull("register_response");
		getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{tagMacAddress});
		CLog.d("TagDb", "clearServerState mac=" + tagMacAddress);
	}

	/**
	 * Sets the expiry to now + blacklistSeconds * 1000. For example, 60 seconds at now = 1,000,000
	 * stores 1,060,000. Calling it again replaces the expiry rather than extending it.
	 */
	public void blacklistTag(String mac, int blacklistSeconds) {

		//Log only if the tag isn't blacklisted already
		if (!isTagBlacklisted(mac)) {
			CLog.i("TagDb", null,
					String.format(Locale.US,"Blacklisting tag %s for %d seconds ",
							mac, blacklistSeconds), null);
		}

		setTagConnectionBlacklistTime(mac, Clock.now() + blacklistSeconds * 1000);
	}

	public synchronized void clearConnectedTags() {
		CLog.d("TagDb", "clearConnectedTags");
		ContentValues cv = new ContentValues();
		cv.put("is_connected", Integer.valueOf(0));
		getDatabase().update(TAGS_TABLE_NAME, cv, null, null);
	}

	/**
	 * Only the first row of the list, the one with the newest last_connection_ts, is checked.
	 * recordTagConnection clears every other row's flag before setting its own and stamps that row
	 * with currTime, so the connected tag sorts first when currTime is the latest timestamp.
	 * Returns null if the list is null, empty, or its head is not connected.
	 */
	public TagSummary getConnectedTag() {
		List<TagSummary> tags = getTagSummaryList();
		if (tags == null || tags.size() == 0) {
			return null;
		} else {
			TagSummary tag = tags.get(0);
			if (tag.isConnected) {
				return tag;
			} else {
				return null;
			}
		}
	}

	/**
	 * Logs each summary with its position in newest-first order, or a single line when the table
	 * has no rows.
	 */
	public void dump() {
		List<TagSummary> tags = getTagSummaryList();
		int i=0;
		for (TagSummary ts : tags) {
			CLog.i("TagDb", null, i +" "+ ts, null);
			i++;
		}
		if (tags.size()==0) {
			CLog.i("TagDb", null, "Database is empty", null);
		}
	}
	public synchronized void dumpFullDb() {
		CLog.i("TagDb", null, "Dumping full tag db to logcat", null);
		Cursor c = null;
		try {
			// A null projection returns every column in table order, so the indexes below follow
			// the CREATE TABLE order in onCreate.
			c = getDatabase().query(TAGS_TABLE_NAME, null, null, null, null, null, "last_connection_ts desc", null);
			while (c.moveToNext()) {
				CLog.i("TagDb", null, "mac=" + c.getString(0)
						+ " is_connected=" + c.getInt(1)
						+ " hardware_version_major=" + c.getInt(2)
						+ " hardware_version_minor=" + c.getInt(3)
						+ " firmware_version_major=" + c.getInt(4)
						+ " firmware_version_minor=" + c.getInt(5)
						+ " battery=" + c.getInt(6)
						+ " last_connection_ts=" + c.getLong(7)
						+ " trip_count=" + c.getInt(8)
						+ " phone_connection_count=" + c.getInt(9)
						+ " firmware_version_beta=" + c.getInt(10)
						+ " firmware_version_app_id=" + c.getInt(11)
						+ " lat=" + c.getFloat(12)
						+ " lon=" + c.getFloat(13)
						+ " epoch=" + c.getInt(14)
						+ " tag_connection_count=" + c.getInt(15)
						+ " is_pending_register=" + c.getInt(16)
						+ " register_request=" + c.getString(17)
						+ " register_response=" + c.getString(18)
						+ " primary_session_key=" + c.getString(19)
						+ " secondary_session_key=" + c.getString(20)
						+ " primary_session_key_encrypted=" + c.getString(21)
						+ " secondary_session_key_encrypted=" + c.getString(22)
						+ " primary_session_key_hash=" + c.getString(23)
						+ " secondary_session_key_hash=" + c.getString(24)
						+ " connect_blacklist_time=" + c.getLong(25)
						, null);
			}
		}
		catch (Exception e) {
			CLog.e("TagDb", "exception dumping full tag db", e);
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns one TagSessionKey for each slot whose hash column is non-null, primary before
	 * secondary. That gives zero to two entries, or an empty list when no row matches or the query
	 * fails. A null MAC returns null. Reading can also write, because
	 * getSessionKeyStringFromDatabase re-saves a key found in both plain and encrypted form.
	 */
	public synchronized List<TagSessionKey> getTagSessionKeys(String mac) {
		List<TagSessionKey> sessionKeys = new ArrayList<>();
		if (mac == null)
			return null;

		Cursor c = null;
		try {
			c = getDatabase().query(TAGS_TABLE_NAME, sessionKeyColumns, "mac = ?", new String[]{mac}, null, null, null);
			while(c.moveToNext()) {
				// Each key is resolved before its hash is checked, so a slot with a key but no
				// hash is left out of the list.
				String primarySessionKey = getSessionKeyStringFromDatabase(c, true);
				String secondarySessionKey = getSessionKeyStringFromDatabase(c, false);
				String primarySessionKeyHash = null, secondarySessionKeyHash = null;
				if(!c.isNull(3)) {
					primarySessionKeyHash = c.getString(3);
					sessionKeys.add(new TagSessionKey(primarySessionKey, primarySessionKeyHash));
				}
				if(!c.isNull(4)) {
					secondarySessionKeyHash = c.getString(4);
					sessionKeys.add(new TagSessionKey(secondarySessionKey, secondarySessionKeyHash));
				}
				CLog.v("TagDb", "getTagSessionKeys hash0" + primarySessionKeyHash + " hash1 " + secondarySessionKeyHash);
			}
		} catch (Exception ex) {
			CLog.e("TagDb", "getTagSessionKeys ", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return sessionKeys;
	}

	/**
	 * Fetches at most one row. Returns null when the MAC has no row or the query throws.
	 */
	public synchronized TagSummary getTagSummary(String mac) {
		Cursor c = null;
		try {
			long now = Clock.now();
			c = getDatabase().query(TAGS_TABLE_NAME, summaryColumns, "mac=?", new String[]{mac}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				return buildTagSummary(c, now);
			}
		} catch (Exception ex) {
			CLog.e("TagDb", "getTagSummary ", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Rows come newest connection first. The result is an empty list when the table has no rows
	 * and null when the query throws, so callers must handle both.
	 */
	public synchronized List<TagSummary> getTagSummaryList() {
		Cursor c = null;
		List<TagSummary> tags = null;
		try {
			long now = Clock.now();
			c = getDatabase().query(TAGS_TABLE_NAME, summaryColumns, null, null, null, null, "last_connection_ts desc", null);
			tags = new ArrayList<TagSummary>();
			while (c.moveToNext()) {
				tags.add(buildTagSummary(c, now));
			}
		} catch (Exception ex) {
			CLog.e("TagDb", "getTagSummaryList ", ex);
			tags = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return tags;
	}

	private TagSummary buildTagSummary(Cursor c, long timeNowMillis) {
		// developers: make sure you understand which indexes the result
		// should come from here. Debugging could be misleading because
		// fields are close together.

		String mac = c.getString(0);
		boolean isConnected = c.getInt(1)==1;

		Version hardwareVersion = new Version((short)c.getInt(2), (short)c.getInt(3), (short)0, (short)0);
		// Firmware Version is built from major (4), minor (5), beta (10) and app id (11). Each int
		// is narrowed to short.
		Version firmwareVersion = new Version((short)c.getInt(4), (short)c.getInt(5), (short)c.getInt(10), (short)c.getInt(11));
		int battery = c.getInt(6);
		long lastConnectionTimeMillis = c.getLong(7);
		int tripCount = c.getInt(8);
		int tagConnectionCount = c.getInt(15);
		// The blacklist flag comes from a separate isTagBlacklisted query per row rather than from
		// column 16.
		int phoneConnectionCount = c.getInt(9);

		return new TagSummary(mac,
				isConnected,
				hardwareVersion,
				firmwareVersion,
				battery,
				lastConnectionTimeMillis,
				tripCount,
				tagConnectionCount,
				phoneConnectionCount,
				isTagBlacklisted(mac));
	}

	/**
	 * A time of 0 means no blacklist, and it is also what a missing row or a failed read returns.
	 * The tag counts as blacklisted only while now is strictly before the stored time, so with
	 * 1,060,000 stored, 1,059,999 is blacklisted and 1,060,000 is not.
	 */
	public boolean isTagBlacklisted(String tagMacAddress) {
		long connectBlacklist = getTagConnectionBlacklistTime(tagMacAddress);
		long now = Clock.now();

		//Return false if unset or expired
		if(connectBlacklist == 0 || now >= connectBlacklist) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Returns null when there is no row, the stored JSON is null, or parsing or the query throws.
	 * Otherwise it rebuilds the object that saveServerRequest serialized.
	 */
	public synchronized TagConnectionRequest loadServerRequest(String tagMacAddress) {
		Cursor c = null;
		try {
			c = getDatabase().query(TAGS_TABLE_NAME, new String[]{"register_request"}, "mac=?", new String[]{tagMacAddress}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				String register_request = c.getString(0);
				if (register_request == null) {
					CLog.d("TagDb", "loadServerRequest " + tagMacAddress + " null");
					return null;
				}
				TagConnectionRequest tcrequest = (TagConnectionRequest) GsonHelper.getGson()
						.fromJson(register_request, new TypeToken<TagConnectionRequest>(){}.getType());
				CLog.d("TagDb", "loadServerRequest " + tagMacAddress + " " + tcrequest);
				return tcrequest;
			}
			return null;
		} catch (Exception ex) {
			CLog.e("TagDb", "loadServerRequest ", ex);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Mirrors loadServerRequest for the register_response column written by saveServerResponse.
	 * clearTagInstructions and recordPulledMissingChunk change the result and save it back.
	 */
	public synchronized TagConnectionResponse loadServerResponse(String tagMacAddress) {
		Cursor c = null;
		try {
			c = getDatabase().query(TAGS_TABLE_NAME, new String[]{"register_response"}, "mac=?", new String[]{tagMacAddress}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				String register_response = c.getString(0);
				if (register_response == null) {
					CLog.d("TagDb", "loadServerResponse " + tagMacAddress + " null");
					return null;
				}
				TagConnectionResponse response = (TagConnectionResponse) GsonHelper.getGson()
						.fromJson(register_response, new TypeToken<TagConnectionResponse>(){}.getType());
				CLog.d("TagDb", "loadServerResponse " + tagMacAddress + " " + response);
				return response;
			}
			return null;
		} catch (Exception ex) {
			CLog.e("TagDb", "loadServerResponse ", ex);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CLog.d("TagDb", "Creating database");
		// Each tag row needs a non-null last_connection_ts, which is why every placeholder insert
		// in this class supplies 0.
		db.execSQL("CREATE TABLE " + TAGS_TABLE_NAME + "(" +
				"mac TEXT not null primary key, " +
				"is_connected INTEGER default 0, " +
				"hardware_version_major INTEGER default 0, " +
				"hardware_version_minor INTEGER default 0, " +
				"firmware_version_major INTEGER default 0, " +
				"firmware_version_minor INTEGER default 0, " +
				"battery INTEGER default -1, " +
				"last_connection_ts INTEGER not null, " +
				"trip_count INTEGER default 0, " +
				"phone_connection_count INTEGER default 0, " +
				"firmware_version_beta INTEGER default 0, " +
				"firmware_version_app_id INTEGER default 15677," +
				"lat REAL default 0," +
				"lon REAL default 0," +
				"epoch INTEGER default 0," +
				"tag_connection_count INTEGER default 0," +
				"is_pending_register INTEGER default 0," +
				"register_request TEXT," +
				"register_response TEXT, "+
				"primary_session_key TEXT default null, "+
				"secondary_session_key TEXT default null, "+
				"primary_session_key_encrypted TEXT default null, "+
				"secondary_session_key_encrypted TEXT default null, "+
				"primary_session_key_hash TEXT default null, " +
				"secondary_session_key_hash TEXT default null, "+
		"connect_blacklist_time INTEGER default null )");
		// mac is the primary key here too, so setCompanyId keeps at most one cached id per tag.
		db.execSQL("CREATE TABLE " + TAG_COMPANIES_TABLE_NAME + "(" +
				"mac TEXT not null primary key, " +
				"company_id INTEGER not null default 0, "+
				"update_ts INTEGER not null)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		// newV comes from the constructor's DATABASE_VERSION, so this only triggers when the
		// helper is built with a different version.
		if(newV != DATABASE_VERSION) {
			CLog.w("TagDb", "someone updated the sqlite db version without updating OpenHelper", null);
			throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
		}

		CLog.i("TagDb", null, "Upgrading database", null);

		// Any old version without a case below, including 3, falls to default, where both tables
		// are dropped and every stored tag, key and company id is lost.
		switch (oldV) {
			// Versions 1 and 2 keep their tags rows, gain the companies table and then fall through
			// to the columns that versions 5 and 6 added, as version 4 does.
			case 1:
			case 2:
				// add the tag_companies table without impacting the tags table
				db.execSQL("CREATE TABLE " + TAG_COMPANIES_TABLE_NAME + "(" + "mac TEXT not null primary key, " + "company_id INTEGER not null default 0, " + "update_ts INTEGER not null)");
			// Version 4 already has both tables but lacks the blacklist column. Execution then
			// falls into case 5 for the encrypted-key columns.
			case 4: {
				db.execSQL("ALTER TABLE " + TAGS_TABLE_NAME + " ADD COLUMN " + "connect_blacklist_time INTEGER default null");
			}
			// Version 5 only lacks the encrypted session key columns, and the break keeps upgraded
			// databases out of the drop-and-recreate default.
			case 5: {
				db.execSQL("ALTER TABLE " + TAGS_TABLE_NAME + " ADD COLUMN " + "primary_session_key_encrypted TEXT default null");
				db.execSQL("ALTER TABLE " + TAGS_TABLE_NAME + " ADD COLUMN " + "secondary_session_key_encrypted TEXT default null");
				break;
			}
			default: {
				CLog.i("TagDb", null, "Upgrading database by dropping tables and recreating.", null);
				// drop and recreate all tables
				db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + TAG_COMPANIES_TABLE_NAME);
				onCreate(db);
				break;
			}
		}
	}

	/**
	 * Returns -1 when no cached id exists or the query throws. setCompanyId refuses negative ids,
	 * so -1 never collides with a stored value. Rows older than the cache interval have already
	 * been removed by deleteExpiredRows at construction.
	 */
	public synchronized short getCompanyId(String tagMacAddress) {
		Cursor c = null;
		try {
			c = getDatabase().query(TAG_COMPANIES_TABLE_NAME, companyIdColumn, "mac=?", new String[]{tagMacAddress}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				short companyId = c.getShort(0);
				CLog.d("TagDb", "getCompanyId mac=" + tagMacAddress + " companyId=" + companyId);
				return companyId;
			}
			CLog.d("TagDb", "getCompanyId mac=" + tagMacAddress + " no companyId found");
			return -1;
		} catch (Exception ex) {
			CLog.e("TagDb", "getCompanyId ", ex);
			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns the first matching row's expiry. It returns 0 when no row matches or the query
	 * throws, which isTagBlacklisted treats as not blacklisted.
	 */
	public synchronized long getTagConnectionBlacklistTime(String tagMacAddress) {
		Cursor c = null;
		try {
			c = getDatabase().query(TAGS_TABLE_NAME, blacklistColumns, "mac = ?", new String[]{tagMacAddress}, null, null, null);
			while(c.moveToNext()) {
				return c.getLong(1);
			}
		} catch (Exception ex) {
			CLog.e("TagDb", "getTagConnectionBlacklistTime ", ex);
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return 0;
	}

	/**
	 * Empties both tables but keeps their schema. Each failure is logged and not rethrown.
	 */
	public synchronized void clearDatabase() {
		try {
			int deletedRows = getDatabase().delete(TAGS_TABLE_NAME, null, null);
			CLog.i("TagDb", null, "Cleared " + deletedRows + " from tag database", null);
			deletedRows = getDatabase().delete(TAG_COMPANIES_TABLE_NAME, null, null);
			CLog.i("TagDb", null, "Cleared " + deletedRows + " from tag companies database", null);
		} catch (Exception e) {
			CLog.e("TagDb", "Clear tag database", e);
		}
	}
	/**
	 * Clearing all connected flags first means that, after this call, only the recorded tag's row
	 * can have is_connected = 1.
	 */
	public synchronized void recordTagConnection(TagStatus tagStatus, long currTime) {
		// mark all tags as disconnected
		clearConnectedTags();

		ContentValues cv = null;
		Cursor c = null;
		try {
			cv = new ContentValues();
			cv.put("last_connection_ts", Long.valueOf(currTime));
			cv.put("is_connected", Integer.valueOf(1));
			cv.put("hardware_version_major", Short.valueOf(tagStatus.getHardwareVersion().major));
			cv.put("hardware_version_minor", Short.valueOf(tagStatus.getHardwareVersion().minor));
			cv.put("firmware_version_major", Short.valueOf(tagStatus.getCurrentFirmwareVersion().major));
			cv.put("firmware_version_minor", Short.valueOf(tagStatus.getCurrentFirmwareVersion().minor));
			cv.put("firmware_version_beta", Short.valueOf(tagStatus.getCurrentFirmwareVersion().beta));
			cv.put("tag_connection_count", Integer.valueOf(tagStatus.getCountConnections()));
			cv.put("trip_count", Integer.valueOf(tagStatus.getTripCount()));

			// The phone connection counter lives only in this table, so it is read before the
			// update to be incremented.
			c = getDatabase().query(TAGS_TABLE_NAME, phoneConnectionColumns, "mac=?",
					new String[]{"" + tagStatus.getTagMacAddress()}, null, null, null, "1");
			if (c.getCount() > 0) {
				c.moveToNext();
				int pcc = c.getInt(0);
				// A negative stored count restarts at 1. Otherwise it increments, for example 3
				// becomes 4. A tag seen for the first time is inserted below with 1.
				if (pcc < 0) {
					pcc = 1;
				} else {
					pcc++;
				}
				cv.put("phone_connection_count", Integer.valueOf(pcc));

				getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{tagStatus.tagMacAddress});
				CLog.d("TagDb", "recordTagConnection mac=" + tagStatus.tagMacAddress + " count=" + pcc);
			} else {
				cv.put("mac", tagStatus.getTagMacAddress());
				cv.put("phone_connection_count", Integer.valueOf(1));
				CLog.d("TagDb", "recordTagConnection mac=" + tagStatus.getTagMacAddress() + " first connect");
				getDatabase().insert(TAGS_TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
			CLog.e("TagDb", "recordTagConnection", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns MACs with is_pending_register = 1, newest connection first. With no matches it
	 * returns null rather than an empty list, and on an exception it returns whatever was
	 * collected before it.
	 */
	public synchronized List<String> getPendingRegisterTagConnections() {
		Cursor c = null;
		ArrayList<String> macs = null;
		try {
			c = getDatabase().query(TAGS_TABLE_NAME, macColumn, "is_pending_register=1", null, null, null, "last_connection_ts desc", null);
			while (c.moveToNext()) {
				String mac = c.getString(0);
				if (macs == null) {
					macs = new ArrayList<>();
				}
				macs.add(mac);
				CLog.v("TagDb", "getPendingRegisterTagConnections " + mac);
			}
			return macs;
		} catch (Exception ex) {
			CLog.e("TagDb", "getPendingRegisterTagConnections ", ex);
			return macs;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * SQLiteOpenHelper caches the opened database, so repeated calls reuse one connection. The
	 * first call creates or upgrades the schema.
	 */
	public SQLiteDatabase getDatabase() {
		return this.getWritableDatabase();
	}

	public synchronized void setTagConnectionBlacklistTime(String tagMacAddress, long time) {

		Cursor c = null;
		try {
			CLog.i("TagDb", null, "setTagConnectionBlacklistTime "+tagMacAddress + " time " + String.valueOf(time), null);

			ContentValues cv = new ContentValues();
			cv.put("connect_blacklist_time", Long.valueOf(time));
			// The query only checks whether a row exists, deciding between update and a
			// placeholder insert.
			c = getDatabase().query(TAGS_TABLE_NAME, blacklistColumns, "mac = ?", new String[]{tagMacAddress}, null, null, null);
			if (c.getCount() > 0) {
				getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{tagMacAddress});
			} else {
				cv.put("mac", tagMacAddress);
				// A placeholder row stamped 0 is older than the 14-day cutoff, so
				// deleteExpiredRows removes it at the next construction unless recordTagConnection
				// has updated the stamp by then.
				cv.put("last_connection_ts", Integer.valueOf(0));
				getDatabase().insert(TAGS_TABLE_NAME, null, cv);
			}
		} catch (Exception ex) {
			CLog.e("TagDb","setTagConnectionBlacklistTime ", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Writes both key slots together. A null key, or one missing its key or hash, clears that
	 * slot's three columns. A null MAC is ignored. When the keys match what is stored, nothing is
	 * written.
	 */
	public synchronized void saveTagSessionKeys(String tagMacAddress, TagSessionKey sessionKey0, TagSessionKey sessionKey1) {
		Cursor c = null;
		try {
			if (tagMacAddress == null) {
				CLog.d("TagDb", "No mac address, skipping");
				return;
			}

			List<TagSessionKey> tagStoredSessionKeys = getTagSessionKeys(tagMacAddress);
			List<TagSessionKey> tagNewSessionKeys = new ArrayList<>();
			tagNewSessionKeys.add(sessionKey0);
			tagNewSessionKeys.add(sessionKey1);

			// List.equals compares size, order and each element's equals. A stored list with fewer
			// than two entries, because a hash was null, therefore never matches the two-element
			// new list.
			if (tagNewSessionKeys.equals(tagStoredSessionKeys)) {
				// Session key is already saved
				CLog.v("TagDb", "saveTagSessionKeys unchanged: " + tagMacAddress + " key0 " + sessionKey0 + " key1 " + sessionKey1);
				return;
			}

			CLog.i("TagDb", null, "saveTagSessionKeys " + tagMacAddress + " key0 " + sessionKey0 + " key1 " + sessionKey1, null);

			ContentValues cv = new ContentValues();
			putSessionKeyValues("primary", cv, sessionKey0);
			putSessionKeyValues("secondary", cv, sessionKey1);

			if (cv.size() == 0) {
				return;
			}

			c = getDatabase().query(TAGS_TABLE_NAME, sessionKeyColumns, "mac = ?", new String[]{tagMacAddress}, null, null, null);
			if (c.getCount() > 0) {
				getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{tagMacAddress});
			} else {
				cv.put("mac", tagMacAddress);
				cv.put("last_connection_ts", Integer.valueOf(0));
				getDatabase().insert(TAGS_TABLE_NAME, null, cv);
			}
		} catch (Exception ex) {
			CLog.e("TagDb","saveTagSessionKeys ", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Fills the plain, encrypted and hash columns of one slot, where sessionKeyField is "primary"
	 * or "secondary". On success the plain column is set to null so only the encrypted form
	 * remains. If encryption throws, the plain key is stored instead and the encrypted column is
	 * left out of cv, so an update keeps its previous value.
	 */
	synchronized private void putSessionKeyValues(String sessionKeyField, ContentValues cv, TagSessionKey sessionKey) {
		String keyFieldName = sessionKeyField + "_session_key";
		String encryptedKeyFieldName = sessionKeyField + "_session_key_encrypted";
		String hashFieldName = sessionKeyField + "_session_key_hash";

		// If either one is missing clear all of them
		if (sessionKey == null || sessionKey.key_b64 == null || sessionKey.hash_b64 == null) {
			cv.putNull(encryptedKeyFieldName);
			cv.putNull(keyFieldName);
			cv.putNull(hashFieldName);
		} else {
			try {
				cv.put(encryptedKeyFieldName,sessionKeyCipher.encrypt(sessionKey.key_b64));
				cv.putNull(keyFieldName);
			} catch (Exception e) {
				CLog.w("TagDb", "saveTagSessionKeyToContentValues " + e.getMessage(), null);
				cv.put(keyFieldName, sessionKey.key_b64);
			}
			cv.put(hashFieldName, sessionKey.hash_b64);
		}
	}

	/**
	 * Resolves one slot from a cursor over sessionKeyColumns. For primary, that is plain at 1,
	 * hash at 3, encrypted at 5; for secondary, 2, 4, 6. A row holding both the plain and the
	 * encrypted form is re-saved through putSessionKeyValues, which re-encrypts the plain key and
	 * nulls the plain column.
	 */
	synchronized private String getSessionKeyStringFromDatabase(Cursor c, boolean primary) {
		int sessionKeyIdx = primary ? 1 : 2;
		String sessionKeyInDatabase = c.getString(sessionKeyIdx);
		String encryptedKeyInDatabase = c.getString(sessionKeyIdx + 4);

		if (sessionKeyInDatabase != null && encryptedKeyInDatabase != null) {
			// Erase the unencrypted key
			CLog.di("TagDb", "getSessionKeyStringFromDatabase", "Removing unnecessary unencrypted session key from database", null);
			String mac = c.getString(0);
			String hash = c.getString(sessionKeyIdx + 2);
			ContentValues cv = new ContentValues();
			String sessionKeyField = primary ? "primary" : "secondary";
			putSessionKeyValues(sessionKeyField, cv, new TagSessionKey(sessionKeyInDatabase, hash));
			if (c.getCount() > 0) {
				getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{mac});
			} else {
				CLog.w("TagDb", "Cursor has no rows but is trying to update the database", null);
			}
		}

		// Return unencrypted value if it has not been upgraded yet
		if (encryptedKeyInDatabase == null) {
			return sessionKeyInDatabase;
		} else {
			try {
				return sessionKeyCipher.decrypt(encryptedKeyInDatabase);
			} catch (Exception e) {
				CLog.e("TagDb", "getSessionKeyStringFromDatabase decryption failed" + e);
				return null;
			}
		}
	}


	/**
	 * Stores the request as JSON and marks the tag pending so getPendingRegisterTagConnections
	 * returns it. It updates the existing row, or inserts a placeholder row when none matched.
	 * Only JsonSyntaxException is caught here, so other failures reach the caller.
	 */
	public synchronized void saveServerRequest(TagConnectionRequest request) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("is_pending_register", Integer.valueOf(1));
			String serverRequest = GsonHelper.getGson().toJson(request, new TypeToken<TagConnectionRequest>(){}.getType());
			cv.put("register_request", serverRequest);

			int count = getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{request.tagMacAddress});

			if (count == 0) {
				cv.put("mac", request.tagMacAddress);
				cv.put("last_connection_ts", Integer.valueOf(0));
				getDatabase().insert(TAGS_TABLE_NAME, null, cv);
			}
			CLog.d("TagDb", "saveServerRequest mac=" + request.tagMacAddress + " " + count);
		} catch (JsonSyntaxException e) {
			CLog.e("TagDb", "saveServerRequest", e);
		}
	}

	/**
	 * Only serverReceived = true clears the pending flag. With false the flag keeps its current
	 * value, which clearTagInstructions and recordPulledMissingChunk rely on when they re-save an
	 * edited response.
	 */
	public synchronized void saveServerResponse(String mac, boolean serverReceived, TagConnectionResponse response) {
		try {
			ContentValues cv = new ContentValues();
			if (serverReceived) {
				cv.put("is_pending_register", Integer.valueOf(0));
			}
			String serverResponse = GsonHelper.getGson().toJson(response, new TypeToken<TagConnectionResponse>(){}.getType());
			cv.put("register_response", serverResponse);

			int count = getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{mac});

			if (count == 0) {
				cv.put("mac", mac);
				cv.put("last_connection_ts", Integer.valueOf(0));
				getDatabase().insert(TAGS_TABLE_NAME, null, cv);
			}
			CLog.d("TagDb", "saveServerResponse mac=" + mac);
		} catch (JsonSyntaxException e) {
			CLog.e("TagDb", "saveServerResponse", e);
		}
	}

	/**
	 * Does nothing unless a stored response has a non-empty instruction list. Otherwise it empties
	 * that list and saves the response without changing the pending flag.
	 */
	public synchronized void clearTagInstructions(String mac) {
		TagConnectionResponse response = loadServerResponse(mac);
		if(response == null || response.instructions == null || response.instructions.size() == 0) {
			return;
		}
		response.instructions.clear();
		saveServerResponse(mac, false, response);
	}

	/**
	 * List.remove(Object) drops the first chunk equal to desc, using LogChunkDesc's equals. The
	 * response is rewritten only when something was removed, and a missing response or chunk is
	 * just logged.
	 */
	public synchronized void recordPulledMissingChunk(String mac, LogChunkDesc desc) {
		TagConnectionResponse response = loadServerResponse(mac);
		if(response == null || response.missingLogChunks == null || response.missingLogChunks.size() == 0) {
			CLog.e("TagDb", "recordPulledMissingChunk: could not find server response");
			return;
		}
		boolean success = response.missingLogChunks.remove(desc);
		if (success) {
			CLog.v("TagDb", "recordPulledMissingChunk: removed chunk " + desc);
			saveServerResponse(mac, false, response);
		} else {
			CLog.e("TagDb", "recordPulledMissingChunk: could not find chunk " + desc);
		}
	}

	/**
	 * Only changes an existing row. For an unknown MAC the update count is 0 and no row is
	 * created.
	 */
	public synchronized void setTagBatteryLevel(String mac, int level) {
		ContentValues cv = new ContentValues();
		cv.put("battery", Integer.valueOf(level));

		int count = getDatabase().update(TAGS_TABLE_NAME, cv, "mac = ?", new String[]{mac});
		CLog.d("TagDb", "setTagBatteryLevel mac=" + mac + " level=" + level + " count=" + count);
	}
	/**
	 * Negative ids are logged and not stored, keeping -1 free as getCompanyId's "none" value. Each
	 * store refreshes update_ts, restarting the cache interval that deleteExpiredRows checks.
	 */
	public synchronized void setCompanyId(String mac, short companyId) {
		if (companyId >= 0) {
			ContentValues cv = new ContentValues();
			cv.put("company_id", Short.valueOf(companyId));
			cv.put("update_ts", Long.valueOf(Clock.now()));

			int count = getDatabase().update(TAG_COMPANIES_TABLE_NAME, cv, "mac = ?", new String[]{mac});
			if (count == 0) {
				cv.put("mac", mac);
				getDatabase().insert(TAG_COMPANIES_TABLE_NAME, null, cv);
			}
			CLog.d("TagDb", "setCompanyId mac=" + mac + " companyId=" + companyId);
		} else {
			CLog.e("TagDb", "setCompanyId: tagMacAddress=" + mac + " companyId=" + companyId);
		}
	}
}
