/*
 * Owns the SQLite file for magazine data. The constructor passes an absolute path on external
 * storage instead of a bare name. getDatabase makes the folders and opens the file, and onCreate
 * lays out four tables the first time it is opened.
 */
package com.brirevia.app.magazine.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirevia.app.AppConfig;

import java.io.File;

/**
 * Opens downloads.db under AppConfig.APP_ROOT_DIR and creates the catalogue, store list and
 * download tables that MagazineDatabase reads and writes.
 */
public class MagazineDbHelper extends SQLiteOpenHelper {

	/**
	 * This path is absolute and lies outside the app's private folder, and the test deletes the
	 * file at this same path.
	 */
	static final String DB_PATH = AppConfig.APP_ROOT_DIR + "/brirevia/magazines/downloads.db";
	private static final int DB_VERSION = 1;

	/**
	 * The string stops after DEFAULT, so each use must append the default type and the closing
	 * parenthesis, as onCreate does with 1) and 0).
	 */
	private static final String DOWNLOAD_COLUMNS = " (nb_formatVersion TEXT, nb_id INTEGER, nb_product_id TEXT,"
			+ " nb_download_size INTEGER, nb_local_path TEXT, nb_start_time TEXT, nb_finish_time TEXT,"
			+ " nb_remark TEXT, nb_type INTEGER DEFAULT ";

	public MagazineDbHelper(Context context) {
		super(context, DB_PATH, null, DB_VERSION);
	}

	/**
	 * Returns the open writable database, opening it anew (and making its folders) after it was
	 * closed.
	 */
	public SQLiteDatabase getDatabase() {
		// SQLite does not create parent folders, and the mkdirs result is ignored because it is
		// also false when the folders already exist.
		new File(DB_PATH).getParentFile().mkdirs();
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table all_magazines (nb_formatVersion TEXT, nb_id INTEGER, nb_product_id TEXT,"
				+ " nb_picurl TEXT, nb_downloadurl TEXT, nb_size INTEGER, nb_testreadurl TEXT,"
				+ " nb_testreadsize INTEGER, nb_issue TEXT, nb_forcetestreaddownload TEXT,"
				+ " nb_authorization TEXT, nb_price TEXT, nb_encrypt INTEGER, nb_creatdate TEXT,"
				+ " nb_remark TEXT)");
		// This table holds only identifiers and a remark, so any other issue details must come
		// from the other tables.
		db.execSQL("create table store_magazines (nb_formatVersion TEXT, nb_id INTEGER,"
				+ " nb_product_id TEXT, nb_remark TEXT)");
		// 1 marks the full download, 0 the test-read download
		db.execSQL("create table download_magazines" + DOWNLOAD_COLUMNS + "1)");
		db.execSQL("create table testdownload_magazines" + DOWNLOAD_COLUMNS + "0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
