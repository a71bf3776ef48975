/*
 * Keeps one shared SQLite database of magazine tables (all_magazines, store_magazines,
 * download_magazines, testdownload_magazines) and offers parameterised updates, inserts, existence
 * checks and joined reads over them. Most operations follow the same sequence: refreshHelper may
 * rebuild the helper, openDatabase raises a shared open count and fetches the handle only on the
 * first open, the SQL runs, and closeDatabase lowers the count and closes the handle when it
 * reaches zero. Read methods join all_magazines with one of the two download tables and map each
 * row into a Magazine by fixed column position, so the select lists and the getter indexes must
 * change together.
 */
package com.brirevia.app.magazine.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.brirevia.app.model.Magazine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MagazineDatabase {

	/**
	 * Kept so refreshHelper can build a fresh MagazineDbHelper later with the same context.
	 */
	protected Context context = null;
	/**
	 * Static, so every getInstance caller shares one object, together with its open count and its
	 * handle.
	 */
	protected static MagazineDatabase instance = null;

	/**
	 * Supplies the handle on each first open; refreshHelper may replace it, and the replacement is
	 * used from the next open at count 1.
	 */
	protected MagazineDbHelper dbHelper = null;
	/**
	 * Shared handle, valid from the open that lifts openCount to 1 until the close that brings it
	 * back to 0.
	 */
	private SQLiteDatabase database;

	/**
	 * Each instance made here has its own helper and its own openCount, so instances do not share
	 * open or close bookkeeping with the one from getInstance.
	 */
	public MagazineDatabase(Context context) {
		this.context = context;
		dbHelper = new MagazineDbHelper(context);
	}

	/**
	 * The class lock stops two threads from both seeing null and each creating an instance. Only
	 * the context from the first call is used; later calls ignore their argument and return the
	 * stored instance.
	 */
	public static MagazineDatabase getInstance(Context context) {
		synchronized (MagazineDatabase.class) {
			if (instance == null) {
				instance = new MagazineDatabase(context);
			}
			return instance;
		}
	}

	/**
	 * A new helper is built only when the external storage state equals MEDIA_MOUNTED and no file
	 * exists at MagazineDbHelper.DB_PATH; in every other case the current helper stays. It does
	 * not touch the open handle or openCount.
	 */
	protected void refreshHelper() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dbFile = new File(MagazineDbHelper.DB_PATH);
			if (!dbFile.exists())
				dbHelper = new MagazineDbHelper(context);
		}
	}

	/**
	 * Reference count of nested opens. Trace: 0 to 1 fetches the handle, 1 to 2 reuses it, 2 to 1
	 * keeps it open, and 1 to 0 closes it.
	 */
	protected AtomicInteger openCount = new AtomicInteger();

	/**
	 * Synchronized together with closeDatabase, so the test of the count and the fetch or close of
	 * the handle cannot interleave between threads. An open that lifts the count above 1 returns
	 * the handle fetched earlier.
	 */
	private synchronized SQLiteDatabase openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			// Opening new database
			database = dbHelper.getDatabase();
		}
		return database;
	}

	/**
	 * Each call must match one earlier openDatabase. An extra call leaves the count below zero,
	 * and the next openDatabase then does not reach 1, so it does not fetch a handle.
	 */
	public synchronized void closeDatabase() {
		if (openCount.decrementAndGet() == 0) {
			// Closing database
			database.close();
		}
	}

	/**
	 * Deletes every row of the named table and returns at once on a null or empty name. The name
	 * is joined into the SQL text, so it must be a real table name and not user text.
	 */
	public void clearTable(String tablename) {
		if (TextUtils.isEmpty(tablename))
			return;
		refreshHelper();
		String sql = "delete from " + tablename;
		SQLiteDatabase db = openDatabase();
		db.execSQL(sql);
		closeDatabase();
	}

	/**
	 * Sets addcolumn to addvalue on the rows where retrievecolumn equals retrievevalue. An empty
	 * name or a null value makes it return without opening the database. Example:
	 * ("all_magazines", "nb_id", 7, "nb_price", "3.00") runs "update all_magazines set nb_price=?
	 * where nb_id=?" with args {"3.00", 7}.
	 */
	public synchronized void updateField(String tablename,
			String retrievecolumn, Object retrievevalue, String addcolumn,
			Object addvalue) {
		if (TextUtils.isEmpty(tablename))
			return;
		if (TextUtils.isEmpty(retrievecolumn) || retrievevalue == null)
			return;
		if (TextUtils.isEmpty(addcolumn) || addvalue == null)
			return;
		refreshHelper();
		// update table set col=? where col2=?
		StringBuffer strBuff = new StringBuffer("update ").append(tablename)
				.append(" set ").append(addcolumn).append("=?")
				.append(" where ").append(retrievecolumn).append("=?");
		String sql = strBuff.toString();

		// The order must follow the placeholders: the set value comes first, then the where value.
		Object[] args = new Object[] { addvalue, retrievevalue };
		SQLiteDatabase db = openDatabase();
		db.execSQL(sql, args);
		closeDatabase();
	}
	
	/**
	 * Like updateField, but a row must match both key pairs, joined with "and".
	 */
	public synchronized void updateFieldByTwoKeys(String tablename,
			String retrievecolumn, Object retrievevalue, String retrievecolumn2, Object retrievevalue2, String addcolumn,
			Object addvalue) {
		if (TextUtils.isEmpty(tablename))
			return;
		if (TextUtils.isEmpty(retrievecolumn) || retrievevalue == null)
			return;
		if (TextUtils.isEmpty(addcolumn) || addvalue == null)
			return;
		refreshHelper();
		// update table set col=? where col2=? and col3=?
		StringBuffer strBuff = new StringBuffer("update ").append(tablename)
				.append(" set ").append(addcolumn).append("=?")
				.append(" where ").append(retrievecolumn).append("=?").append(" and ").append(retrievecolumn2).append("=?");
		String sql = strBuff.toString();

		// Three placeholders in statement order: the set value, then the first key, then the
		// second key.
		Object[] args = new Object[] { addvalue, retrievevalue, retrievevalue2 };
		SQLiteDatabase db = openDatabase();
		db.execSQL(sql, args);
		closeDatabase();
	}

	/**
	 * One column serves as both the set target and the filter. Rows whose retrievecolumn equals
	 * retrievevalue get addvalue in that same column. Example: ("download_magazines", "nb_remark",
	 * "a", "b") turns every nb_remark of "a" into "b".
	 */
	public synchronized void updateFieldByKey(String tablename, String retrievecolumn,
			String retrievevalue, Object addvalue) {
		if (TextUtils.isEmpty(tablename))
			return;
		if (TextUtils.isEmpty(retrievecolumn))
			return;
		refreshHelper();
		// update table set col=? where col=?
		StringBuffer strBuff = new StringBuffer("update ").append(tablename)
				.append(" set ").append(retrievecolumn).append("=?")
				.append(" where ").append(retrievecolumn).append("=?");
		String sql = strBuff.toString();

		Object[] args = new Object[] { addvalue, retrievevalue };
		SQLiteDatabase db = openDatabase();
		db.execSQL(sql, args);
		closeDatabase();
	}

	/**
	 * Returns false for an empty table or column name; otherwise it returns true when the select
	 * finds at least one matching row.
	 */
	public synchronized Boolean hasRecord(String tablename, String column, String value) {
		Boolean res = false;
		if (TextUtils.isEmpty(tablename))
			return res;
		if (TextUtils.isEmpty(column))
			return res;

		refreshHelper();
		String sql = "select * from " + tablename + " where " + column
				+ "=?";
		// The handle is opened inline here, so every return path below must call closeDatabase
		// exactly once to keep openCount balanced.
		Cursor c = openDatabase().rawQuery(sql,
				new String[] { value });
		if (c != null) {
			// The early return closes the cursor and the database itself; the fall-through path
			// does the same below.
			if (c.getCount() > 0) {
				res = true;
				c.close();
				closeDatabase();
				return res;
			}
			c.close();
		}
		
		closeDatabase();
		return res;
	}
	
	/**
	 * Same answer as hasRecord, but reads a single count(*) row instead of fetching the matching
	 * rows, and it has no checks for empty names.
	 */
	public synchronized boolean isRecordPresent(String tablename, String column, String value) {
		boolean res = false;
		refreshHelper();
		String sql = "select count(*) " + " from " + tablename + " where "
				+ column + "=?";
		Cursor cur = openDatabase().rawQuery(sql, new String[] { value });
		if (cur != null) {
			cur.moveToFirst();
			// count(*) always yields one row; the matching count is its value
			int count = cur.getCount() > 0 ? cur.getInt(0) : 0;
			cur.close();
			closeDatabase();
			// Any count above zero means at least one matching row exists.
			if (count == 0)
				res = false;
			else
				res = true;
		} else {
			closeDatabase();
			res = false;
		}
		return res;
	}

	/**
	 * Returns the number of rows removed, as given by SQLiteDatabase.delete, or -1 for an empty
	 * table or column name. It does not call refreshHelper and is not synchronized itself, but
	 * openDatabase and closeDatabase are, so the open count stays consistent.
	 */
	public int deleteRecords(String tablename, String column, String value) {
		int res = -1;
		if (TextUtils.isEmpty(tablename))
			return res;
		if (TextUtils.isEmpty(column))
			return res;
		StringBuffer buff = new StringBuffer();
		// The column name becomes part of the where clause text, and the value is bound through
		// the single placeholder.
		buff.append(column).append("=?");
		res = openDatabase()
				.delete(tablename, buff.toString(), new String[] { value });
		closeDatabase();
		return res;
	}

	/**
	 * Overwrites the 14 descriptive columns of the all_magazines rows where retrievecolumn equals
	 * retrievevalue with the magazine's values, and sets nb_remark to null. The table is fixed;
	 * only the filter column is chosen by the caller.
	 */
	public synchronized void updateMagazine(Magazine magazine, String retrievecolumn,
			Object retrievevalue) {
		refreshHelper();
		// update table set col=? where col2=?
		StringBuffer strBuff = new StringBuffer("update ")
				.append("all_magazines").append(" set ")
				.append("nb_formatVersion")
				.append("=?, ").append("nb_id")
				.append("=?, ")
				.append("nb_product_id").append("=?, ")
				.append("nb_picurl").append("=?, ")
				.append("nb_downloadurl")
				.append("=?, ").append("nb_size")
				.append("=?, ")
				.append("nb_testreadurl").append("=?, ")
				.append("nb_testreadsize")
				.append("=?, ")
				.append("nb_issue").append("=?, ")
				.append("nb_forcetestreaddownload")
				.append("=?, ")
				.append("nb_authorization")
				.append("=?, ")
				.append("nb_price").append("=?, ")
				.append("nb_encrypt").append("=?, ")
				.append("nb_creatdate").append("=?,")
				.append("nb_remark")
				.append("=? where ")
				.append(retrievecolumn).append("=?");
		// The statement has 16 placeholders: 15 in the set list in the column order above, then
		// the where value. The args below must keep exactly that order.
		String sql = strBuff.toString();
		// the remark column is set to null
		Object[] args = new Object[] { magazine.getFormatVersion(), magazine.getId(), magazine.getProductId(),
				magazine.getPicUrl(), magazine.getDownloadUrl(), magazine.getSize(), magazine.getTestReadUrl(),
				magazine.getTestReadSize(), magazine.getIssue(), magazine.getForceTestReadDownload(),
				magazine.getAuthorization(), magazine.getPrice(),
				magazine.getEncrypt(), magazine.getCreateDate(), null, retrievevalue };
		SQLiteDatabase db = openDatabase();
		db.execSQL(sql, args);
		closeDatabase();
	}

	/**
	 * Adds one all_magazines row holding all 15 columns, with tag stored in nb_remark. Nothing
	 * here looks for an existing row with the same nb_id; hasRecord or isRecordPresent can be
	 * called first.
	 */
	public synchronized void insertMagazine(Magazine magazine, String tag) {
		refreshHelper();
		// The 15 values line up one to one with the 15 listed columns and the 15 placeholders, so
		// adding a column means adding it in all three places.
		Object[] args = new Object[] { magazine.getFormatVersion(), magazine.getId(), magazine.getProductId(),
				magazine.getPicUrl(), magazine.getDownloadUrl(), magazine.getSize(), magazine.getTestReadUrl(),
				magazine.getTestReadSize(), magazine.getIssue(), magazine.getForceTestReadDownload(),
				magazine.getAuthorization(), magazine.getPrice(),
				magazine.getEncrypt(), magazine.getCreateDate(), tag };
		SQLiteDatabase db = openDatabase();
		db.execSQL(
				"insert into "
						+ "all_magazines"
						+ " (" + "nb_formatVersion" + ", " + "nb_id" + ", " + "nb_product_id" + ", "
						+ "nb_picurl" + ", " + "nb_downloadurl" + ", " + "nb_size" + ", "
						+ "nb_testreadurl" + ", " + "nb_testreadsize" + ", " + "nb_issue" + ", "
						+ "nb_forcetestreaddownload" + ", " + "nb_authorization" + ", " + "nb_price" + ", "
						+ "nb_encrypt" + ", " + "nb_creatdate" + "," 
						+ "nb_remark"
						+ " ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				args);
		closeDatabase();
	}

	/**
	 * Stores only the identifying columns and the tag. queryStoreMagazines later takes the
	 * remaining details from all_magazines by joining on nb_id.
	 */
	public synchronized void insertStoreMagazine(Magazine magazine, String tag) {
		refreshHelper();
		Object[] args = new Object[] { magazine.getFormatVersion(), magazine.getId(), magazine.getProductId(), tag };
		SQLiteDatabase db = openDatabase();
		db.execSQL(
				"insert into " + "store_magazines"
						+ " (" + "nb_formatVersion" + ", " + "nb_id" + ", " + "nb_product_id" + ", " + "nb_remark" + " ) values (?,?,?,?)",
				args);
		closeDatabase();
	}

	/**
	 * Runs two queries over store_magazines that share joins and ordering and differ only in the
	 * download table. The first query builds the result list with type 1 and the full-download
	 * progress. The second builds type 0 entries from testdownload_magazines and attaches each one
	 * to the list entry at the same row position.
	 */
	public List<Magazine> queryStoreMagazines() {
		refreshHelper();
		List<Magazine> magazines = new ArrayList<Magazine>();
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append("all_magazines").append(".nb_formatVersion,").append("all_magazines").append(".nb_id,").append("all_magazines")
			.append(".nb_product_id,").append("all_magazines").append(".nb_picurl,").append("all_magazines").append(".nb_downloadurl,")
			.append("all_magazines").append(".nb_size,").append("all_magazines").append(".nb_testreadurl,").append("all_magazines")
			.append(".nb_testreadsize,").append("all_magazines").append(".nb_issue,").append("all_magazines").append(".nb_forcetestreaddownload,")
			.append("all_magazines").append(".nb_authorization,").append("all_magazines").append(".nb_price,").append("all_magazines")
			.append(".nb_encrypt,").append("all_magazines").append(".nb_creatdate,").append("download_magazines").append(".nb_download_size,")
			.append("download_magazines").append(".nb_local_path,").append("download_magazines").append(".nb_start_time,")
			.append("download_magazines").append(".nb_finish_time")
			.append(" FROM ").append("store_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("store_magazines").append(".nb_id=").append("all_magazines").append(".nb_id").append(" LEFT JOIN ").append("download_magazines")
			.append(" ON ").append("store_magazines").append(".nb_id=").append("download_magazines").append(".nb_id")
			.append(" ORDER BY ").append("all_magazines").append(".nb_creatdate desc");
		
		// Identical to sb except that testdownload_magazines takes the place of
		// download_magazines. That keeps the row count and order equal to the first query for the
		// same store rows, which the pairing by position below depends on.
		StringBuffer sb2 = new StringBuffer();
		sb2.append("SELECT ").append("all_magazines").append(".nb_formatVersion,").append("all_magazines").append(".nb_id,").append("all_magazines")
			.append(".nb_product_id,").append("all_magazines").append(".nb_picurl,").append("all_magazines").append(".nb_downloadurl,")
			.append("all_magazines").append(".nb_size,").append("all_magazines").append(".nb_testreadurl,").append("all_magazines")
			.append(".nb_testreadsize,").append("all_magazines").append(".nb_issue,").append("all_magazines").append(".nb_forcetestreaddownload,")
			.append("all_magazines").append(".nb_authorization,").append("all_magazines").append(".nb_price,").append("all_magazines")
			.append(".nb_encrypt,").append("all_magazines").append(".nb_creatdate,").append("testdownload_magazines").append(".nb_download_size,")
			.append("testdownload_magazines").append(".nb_local_path,").append("testdownload_magazines").append(".nb_start_time,")
			.append("testdownload_magazines").append(".nb_finish_time")
			.append(" FROM ").append("store_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("store_magazines").append(".nb_id=").append("all_magazines").append(".nb_id").append(" LEFT JOIN ").append("testdownload_magazines")
			.append(" ON ").append("store_magazines").append(".nb_id=").append("testdownload_magazines").append(".nb_id")
			.append(" ORDER BY ").append("all_magazines").append(".nb_creatdate desc");

		String sql = sb.toString();
		String sql2 = sb2.toString();
		SQLiteDatabase db = openDatabase();
		// The LEFT JOINs keep store rows that have no download row; the four download columns of
		// such rows come back null.
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			while (c.moveToNext()) {
				Magazine m = new Magazine();
				// Indexes follow the select list: 0 to 13 come from all_magazines, and 14 to 17
				// are nb_download_size, nb_local_path, nb_start_time and nb_finish_time from the
				// joined download table.
				m.setFormatVersion(c.getString(0));
				m.setId(c.getInt(1));
				m.setProductId(c.getString(2));
				m.setPicUrl(c.getString(3));
				m.setDownloadUrl(c.getString(4));
				m.setSize(c.getInt(5));
				m.setTestReadUrl(c.getString(6));
				m.setTestReadSize(c.getInt(7));
				m.setIssue(c.getString(8));
				m.setForceTestReadDownload(c.getString(9));
				m.setAuthorization(c.getString(10));
				m.setPrice(c.getString(11));
				m.setEncrypt(c.getInt(12));
				m.setCreateDate(c.getString(13));
				m.setDownloadSize(c.getLong(14));
				m.setLocalPath(c.getString(15));
				m.setStartTime(c.getString(16));
				m.setFinishTime(c.getString(17));
				// 1 marks the full download, 0 the test-read download
				m.setType(1);
				magazines.add(m);
			}
			c.close();
		}
		
		// Runs on the same handle, so one openDatabase covers both queries before the single
		// closeDatabase at the end.
		Cursor c2 = db.rawQuery(sql2, null);
		if (c2 != null) {
			while (c2.moveToNext()) {
				Magazine m = new Magazine();
				m.setFormatVersion(c2.getString(0));
				m.setId(c2.getInt(1));
				m.setProductId(c2.getString(2));
				m.setPicUrl(c2.getString(3));
				m.setDownloadUrl(c2.getString(4));
				m.setSize(c2.getInt(5));
				m.setTestReadUrl(c2.getString(6));
				m.setTestReadSize(c2.getInt(7));
				m.setIssue(c2.getString(8));
				m.setForceTestReadDownload(c2.getString(9));
				m.setAuthorization(c2.getString(10));
				m.setPrice(c2.getString(11));
				m.setEncrypt(c2.getInt(12));
				m.setCreateDate(c2.getString(13));
				m.setDownloadSize(c2.getLong(14));
				m.setLocalPath(c2.getString(15));
				m.setStartTime(c2.getString(16));
				m.setFinishTime(c2.getString(17));
				m.setType(0);
				// Pairs rows by cursor position. Example: the c2 row at position 2 becomes the
				// test-read entry of magazines.get(2), the third store magazine from the first
				// query.
				magazines.get(c2.getPosition()).setTestReadMagazine(m);
			}
			c2.close();
		}
		closeDatabase();
		return magazines;
	}

	/**
	 * Records a full download with its identifiers, start and finish times, and tag in nb_remark.
	 * Columns left out of the insert, such as nb_local_path, take the table's defaults;
	 * queryUndownloadedMagazines treats a null nb_local_path as not yet downloaded.
	 */
	public synchronized void insertDownloadMagazine(Magazine magazine, String tag) {
		refreshHelper();
		Object[] args = new Object[] { magazine.getFormatVersion(), magazine.getId(), magazine.getProductId(),
				magazine.getStartTime(), magazine.getFinishTime(), tag };
		SQLiteDatabase db = openDatabase();
		db.execSQL(
				"insert into " + "download_magazines"
						+ " (" + "nb_formatVersion" + ", "
						+ "nb_id" + ", " + "nb_product_id" + ", " 
						+ "nb_start_time" + ", " + "nb_finish_time" + ", " + "nb_remark" + ") values (?,?,?,?,?,?)",
			    args);
		closeDatabase();
	}
	
	/**
	 * Same as insertDownloadMagazine, but writes to testdownload_magazines for the test-read copy.
	 */
	public synchronized void insertTestDownloadMagazine(Magazine magazine, String tag) {
		refreshHelper();
		Object[] args = new Object[] { magazine.getFormatVersion(), magazine.getId(), magazine.getProductId(),
				magazine.getStartTime(), magazine.getFinishTime(), tag };
		SQLiteDatabase db = openDatabase();
		db.execSQL(
				"insert into " + "testdownload_magazines"
						+ " (" + "nb_formatVersion" + ", "
						+ "nb_id" + ", " + "nb_product_id" + ", " 
						+ "nb_start_time" + ", " + "nb_finish_time" + ", " + "nb_remark" + ") values (?,?,?,?,?,?)",
			    args);
		closeDatabase();
	}

	/**
	 * Merges rows from both download tables, each left-joined to all_magazines, into one list.
	 * Column 18, nb_type, tells the two sources apart. No filter is applied, so rows whose
	 * download has not finished are included too.
	 */
	public List<Magazine> queryDownloadedMagazines() {
		refreshHelper();
		List<Magazine> magazines = new ArrayList<Magazine>();
		StringBuffer part1 = new StringBuffer();
		part1.append("SELECT ").append("all_magazines").append(".nb_formatVersion,")
			.append("all_magazines").append(".nb_id,").append("all_magazines").append(".nb_product_id,")
			.append("all_magazines").append(".nb_picurl,").append("all_magazines").append(".nb_downloadurl,")
			.append("all_magazines").append(".nb_size,").append("all_magazines").append(".nb_testreadurl,")
			.append("all_magazines").append(".nb_testreadsize,").append("all_magazines").append(".nb_issue,")
			.append("all_magazines").append(".nb_forcetestreaddownload,").append("all_magazines").append(".nb_authorization,")
			.append("all_magazines").append(".nb_price,").append("all_magazines").append(".nb_encrypt,")
			.append("all_magazines").append(".nb_creatdate,").append("download_magazines").append(".nb_download_size,")
			.append("download_magazines").append(".nb_local_path,").append("download_magazines").append(".nb_start_time,")
			.append("download_magazines").append(".nb_finish_time,")
			.append("download_magazines").append(".nb_type")
			.append(" FROM ").append("download_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("download_magazines").append(".nb_id=").append("all_magazines")
			.append(".nb_id");
		StringBuffer part2 = new StringBuffer();
		part2.append("SELECT ").append("all_magazines").append(".nb_formatVersion,")
			.append("all_magazines").append(".nb_id,").append("all_magazines").append(".nb_product_id,")
			.append("all_magazines").append(".nb_picurl,").append("all_magazines").append(".nb_downloadurl,")
			.append("all_magazines").append(".nb_size,").append("all_magazines").append(".nb_testreadurl,")
			.append("all_magazines").append(".nb_testreadsize,").append("all_magazines").append(".nb_issue,")
			.append("all_magazines").append(".nb_forcetestreaddownload,").append("all_magazines").append(".nb_authorization,")
			.append("all_magazines").append(".nb_price,").append("all_magazines").append(".nb_encrypt,")
			.append("all_magazines").append(".nb_creatdate,").append("testdownload_magazines").append(".nb_download_size,")
			.append("testdownload_magazines").append(".nb_local_path,").append("testdownload_magazines").append(".nb_start_time,")
			.append("testdownload_magazines").append(".nb_finish_time,")
			.append("testdownload_magazines").append(".nb_type")
			.append(" FROM ").append("testdownload_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("testdownload_magazines").append(".nb_id=").append("all_magazines")
			.append(".nb_id");
		// part3 closes the subquery opened by "SELECT * FROM (" so that the ORDER BY applies to
		// the whole union and not only to its second half.
		String part3 = ")";
		String part4 = "  ORDER BY ";
		StringBuffer part5 = new StringBuffer();
		part5.append("nb_creatdate desc, ").append("nb_type desc");
		// Result shape: SELECT * FROM (<full> UNION ALL <test>) ORDER BY nb_creatdate desc,
		// nb_type desc. UNION ALL keeps duplicates. With equal creation dates, the row with the
		// higher nb_type comes first, for example type 1 before type 0.
		String sql = "SELECT * FROM (" + part1.toString() + " UNION ALL " + part2.toString() + part3 + part4 + part5.toString();
		SQLiteDatabase db = openDatabase();
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			while (c.moveToNext()) {
				Magazine m = new Magazine();
				m.setFormatVersion(c.getString(0));
				m.setId(c.getInt(1));
				m.setProductId(c.getString(2));
				m.setPicUrl(c.getString(3));
				m.setDownloadUrl(c.getString(4));
				m.setSize(c.getInt(5));
				m.setTestReadUrl(c.getString(6));
				m.setTestReadSize(c.getInt(7));
				m.setIssue(c.getString(8));
				m.setForceTestReadDownload(c.getString(9));
				m.setAuthorization(c.getString(10));
				m.setPrice(c.getString(11));
				m.setEncrypt(c.getInt(12));
				m.setCreateDate(c.getString(13));
				m.setDownloadSize(c.getLong(14));
				m.setLocalPath(c.getString(15));
				m.setStartTime(c.getString(16));
				m.setFinishTime(c.getString(17));
				// Unlike queryStoreMagazines, the type is read from the row's own nb_type column
				// and is not set to a fixed value.
				m.setType(c.getInt(18));
				magazines.add(m);
			}
			c.close();
		}
		closeDatabase();
		return magazines;
	}
	
	/**
	 * Same union and order as queryDownloadedMagazines, but each half keeps only download rows
	 * whose nb_local_path is null. Example: a full download with a local path and a test read
	 * without one give a single result, the test read.
	 */
	public synchronized List<Magazine> queryUndownloadedMagazines() {
		refreshHelper();
		List<Magazine> magazines = new ArrayList<Magazine>();
		StringBuffer part1 = new StringBuffer();
		part1.append("SELECT ").append("all_magazines").append(".nb_formatVersion,")
			.append("all_magazines").append(".nb_id,").append("all_magazines").append(".nb_product_id,")
			.append("all_magazines").append(".nb_picurl,").append("all_magazines").append(".nb_downloadurl,")
			.append("all_magazines").append(".nb_size,").append("all_magazines").append(".nb_testreadurl,")
			.append("all_magazines").append(".nb_testreadsize,").append("all_magazines").append(".nb_issue,")
			.append("all_magazines").append(".nb_forcetestreaddownload,").append("all_magazines").append(".nb_authorization,")
			.append("all_magazines").append(".nb_price,").append("all_magazines").append(".nb_encrypt,")
			.append("all_magazines").append(".nb_creatdate,").append("download_magazines").append(".nb_download_size,")
			.append("download_magazines").append(".nb_local_path,").append("download_magazines").append(".nb_start_time,")
			.append("download_magazines").append(".nb_finish_time,")
			.append("download_magazines").append(".nb_type")
			.append(" FROM ").append("download_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("download_magazines").append(".nb_id=").append("all_magazines")
			.append(".nb_id")
			.append(" WHERE ").append("download_magazines").append(".nb_local_path is null ");
		StringBuffer part2 = new StringBuffer();
		part2.append("SELECT ").append("all_magazines").append(".nb_formatVersion,")
			.append("all_magazines").append(".nb_id,").append("all_magazines").append(".nb_product_id,")
			.append("all_magazines").append(".nb_picurl,").append("all_magazines").append(".nb_downloadurl,")
			.append("all_magazines").append(".nb_size,").append("all_magazines").append(".nb_testreadurl,")
			.append("all_magazines").append(".nb_testreadsize,").append("all_magazines").append(".nb_issue,")
			.append("all_magazines").append(".nb_forcetestreaddownload,").append("all_magazines").append(".nb_authorization,")
			.append("all_magazines").append(".nb_price,").append("all_magazines").append(".nb_encrypt,")
			.append("all_magazines").append(".nb_creatdate,").append("testdownload_magazines").append(".nb_download_size,")
			.append("testdownload_magazines").append(".nb_local_path,").append("testdownload_magazines").append(".nb_start_time,")
			.append("testdownload_magazines").append(".nb_finish_time,")
			.append("testdownload_magazines").append(".nb_type")
			.append(" FROM ").append("testdownload_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("testdownload_magazines").append(".nb_id=").append("all_magazines")
			.append(".nb_id")
			.append(" WHERE ").append("testdownload_magazines").append(".nb_local_path is null ");
		String part3 = ")";
		String part4 = "  ORDER BY ";
		StringBuffer part5 = new StringBuffer();
		part5.append("nb_creatdate desc, ").append("nb_type desc");
		String sql = "SELECT * FROM (" + part1.toString() + " UNION ALL " + part2.toString() + part3 + part4 + part5.toString();
		SQLiteDatabase db = openDatabase();
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			while (c.moveToNext()) {
				Magazine m = new Magazine();
				m.setFormatVersion(c.getString(0));
				m.setId(c.getInt(1));
				m.setProductId(c.getString(2));
				m.setPicUrl(c.getString(3));
				m.setDownloadUrl(c.getString(4));
				m.setSize(c.getInt(5));
				m.setTestReadUrl(c.getString(6));
				m.setTestReadSize(c.getInt(7));
				m.setIssue(c.getString(8));
				m.setForceTestReadDownload(c.getString(9));
				m.setAuthorization(c.getString(10));
				m.setPrice(c.getString(11));
				m.setEncrypt(c.getInt(12));
				m.setCreateDate(c.getString(13));
				m.setDownloadSize(c.getLong(14));
				m.setLocalPath(c.getString(15));
				m.setStartTime(c.getString(16));
				m.setFinishTime(c.getString(17));
				m.setType(c.getInt(18));
				magazines.add(m);
			}
			c.close();
		}
		closeDatabase();
		return magazines;
	}
	
	/**
	 * Returns the full-download rows whose joined all_magazines column equals retrievevalue.
	 * Example: ("nb_id", "7") returns the download_magazines rows for magazine 7. retrievecolumn
	 * is inserted into the SQL text and must name an all_magazines column. A download row with no
	 * matching all_magazines row has null in that column and never matches.
	 */
	public List<Magazine> queryDownloadsByColumn(String retrievecolumn, String retrievevalue) {
		refreshHelper();
		List<Magazine> magazines = new ArrayList<Magazine>();
		StringBuffer columns = new StringBuffer();
		columns.append("all_magazines").append(".").append("nb_formatVersion")
			.append(",").append("all_magazines").append(".").append("nb_id")
			.append(",").append("all_magazines").append(".").append("nb_product_id")
			.append(",").append("all_magazines").append(".").append("nb_picurl")
			.append(",").append("all_magazines").append(".").append("nb_downloadurl")
			.append(",").append("all_magazines").append(".").append("nb_size")
			.append(",").append("all_magazines").append(".").append("nb_testreadurl")
			.append(",").append("all_magazines").append(".").append("nb_testreadsize")
			.append(",").append("all_magazines").append(".").append("nb_issue")
			.append(",").append("all_magazines").append(".").append("nb_forcetestreaddownload")
			.append(",").append("all_magazines").append(".").append("nb_authorization")
			.append(",").append("all_magazines").append(".").append("nb_price")
			.append(",").append("all_magazines").append(".").append("nb_encrypt")
			.append(",").append("all_magazines").append(".").append("nb_creatdate")
			.append(",").append("download_magazines").append(".").append("nb_download_size")
			.append(",").append("download_magazines").append(".").append("nb_local_path")
			.append(",").append("download_magazines").append(".").append("nb_start_time")
			.append(",").append("download_magazines").append(".").append("nb_finish_time")
			.append(",").append("download_magazines").append(".").append("nb_type");
		// The value is bound as a string through the placeholder, and SQLite's type affinity
		// decides how it compares with numeric columns such as nb_id.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append(columns.toString())
			.append(" FROM ").append("download_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("download_magazines").append(".nb_id=").append("all_magazines")
			.append(".nb_id").append(" WHERE ").append("all_magazines").append(".").append(retrievecolumn)
			.append("=?");
		String sql = sb.toString();
		SQLiteDatabase db = openDatabase();
		Cursor c = db.rawQuery(sql, new String[] { retrievevalue });
		if (c != null) {
			while (c.moveToNext()) {
				Magazine m = new Magazine();
				m.setFormatVersion(c.getString(0));
				m.setId(c.getInt(1));
				m.setProductId(c.getString(2));
				m.setPicUrl(c.getString(3));
				m.setDownloadUrl(c.getString(4));
				m.setSize(c.getInt(5));
				m.setTestReadUrl(c.getString(6));
				m.setTestReadSize(c.getInt(7));
				m.setIssue(c.getString(8));
				m.setForceTestReadDownload(c.getString(9));
				m.setAuthorization(c.getString(10));
				m.setPrice(c.getString(11));
				m.setEncrypt(c.getInt(12));
				m.setCreateDate(c.getString(13));
				m.setDownloadSize(c.getLong(14));
				m.setLocalPath(c.getString(15));
				m.setStartTime(c.getString(16));
				m.setFinishTime(c.getString(17));
				// Column 18 carries nb_type from download_magazines, as in the union queries.
				m.setType(c.getInt(18));
				magazines.add(m);
			}
			c.close();
		}
		closeDatabase();
		return magazines;
	}
	
	/**
	 * Mirror of queryDownloadsByColumn that reads testdownload_magazines, so it answers the same
	 * question for test-read copies.
	 */
	public List<Magazine> queryTestDownloadsByColumn(String retrievecolumn, String retrievevalue) {
		refreshHelper();
		List<Magazine> magazines = new ArrayList<Magazine>();
		StringBuffer columns = new StringBuffer();
		columns.append("all_magazines").append(".").append("nb_formatVersion")
			.append(",").append("all_magazines").append(".").append("nb_id")
			.append(",").append("all_magazines").append(".").append("nb_product_id")
			.append(",").append("all_magazines").append(".").append("nb_picurl")
			.append(",").append("all_magazines").append(".").append("nb_downloadurl")
			.append(",").append("all_magazines").append(".").append("nb_size")
			.append(",").append("all_magazines").append(".").append("nb_testreadurl")
			.append(",").append("all_magazines").append(".").append("nb_testreadsize")
			.append(",").append("all_magazines").append(".").append("nb_issue")
			.append(",").append("all_magazines").append(".").append("nb_forcetestreaddownload")
			.append(",").append("all_magazines").append(".").append("nb_authorization")
			.append(",").append("all_magazines").append(".").append("nb_price")
			.append(",").append("all_magazines").append(".").append("nb_encrypt")
			.append(",").append("all_magazines").append(".").append("nb_creatdate")
			.append(",").append("testdownload_magazines").append(".").append("nb_download_size")
			.append(",").append("testdownload_magazines").append(".").append("nb_local_path")
			.append(",").append("testdownload_magazines").append(".").append("nb_start_time")
			.append(",").append("testdownload_magazines").append(".").append("nb_finish_time")
			.append(",").append("testdownload_magazines").append(".").append("nb_type");
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append(columns.toString())
			.append(" FROM ").append("testdownload_magazines").append(" LEFT JOIN ").append("all_magazines")
			.append(" ON ").append("testdownload_magazines").append(".nb_id=").append("all_magazines")
			.append(".nb_id").append(" WHERE ").append("all_magazines").append(".").append(retrievecolumn)
			.append("=?");
		String sql = sb.toString();
		SQLiteDatabase db = openDatabase();
		// One bound value fills the single placeholder after the filter column.
		Cursor c = db.rawQuery(sql, new String[] { retrievevalue });
		if (c != null) {
			while (c.moveToNext()) {
				Magazine m = new Magazine();
				m.setFormatVersion(c.getString(0));
				m.setId(c.getInt(1));
				m.setProductId(c.getString(2));
				m.setPicUrl(c.getString(3));
				m.setDownloadUrl(c.getString(4));
				m.setSize(c.getInt(5));
				m.setTestReadUrl(c.getString(6));
				m.setTestReadSize(c.getInt(7));
				m.setIssue(c.getString(8));
				m.setForceTestReadDownload(c.getString(9));
				m.setAuthorization(c.getString(10));
				m.setPrice(c.getString(11));
				m.setEncrypt(c.getInt(12));
				m.setCreateDate(c.getString(13));
				m.setDownloadSize(c.getLong(14));
				m.setLocalPath(c.getString(15));
				m.setStartTime(c.getString(16));
				m.setFinishTime(c.getString(17));
				m.setType(c.getInt(18));
				magazines.add(m);
			}
			c.close();
		}
		closeDatabase();
		return magazines;
	}

	/**
	 * Returns true when download_magazines holds at least one row. It fetches every row only to
	 * count them, then closes the cursor and the database before returning on each path.
	 */
	public synchronized boolean hasDownloads() {
		refreshHelper();
		String sql = "select * from " + "download_magazines";
		SQLiteDatabase db = openDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		boolean exists = false;
		if (cursor != null) {
			cursor.moveToFirst();
			/*
			 * cursor.getCount() : get the count of records return by SQL
			 * statement
			 */
			int count = cursor.getCount();

			cursor.close();
			closeDatabase();
			// A count of zero means the table is empty; any other count means at least one
			// download row exists.
			if (count == 0) {
				exists = false;
				return exists;
			} else {
				exists = true;
				return exists;
			}
		}
		// Reached only when rawQuery gave no cursor; it still balances the earlier openDatabase
		// before returning false.
		closeDatabase();
		return exists;
	}
	
}
