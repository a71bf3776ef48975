/*
 * Runs MagazineDatabase under Robolectric against the real downloads.db and checks what its
 * inserts, updates, deletes and list queries leave in each table. Each test builds issues with the
 * magazine helper and stores them in the catalogue first. It then adds full or test-read download
 * rows and reads them back through the list queries or the hasRecord lookups. Every test begins
 * from four empty tables.
 */
package com.brirevia.app.magazine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.brirevia.app.AppConfig;
import com.brirevia.app.model.Magazine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagazineDatabaseTest {

	private MagazineDatabase db;

	@Before
	public void setUp() {
		// The same instance and file serve every test, so the tables are emptied here, since
		// leftover rows would shift the sizes and orders the tests assert.
		db = MagazineDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.clearTable("all_magazines");
		db.clearTable("store_magazines");
		db.clearTable("download_magazines");
		db.clearTable("testdownload_magazines");
	}

	/**
	 * Each id gets its own product id and start time so an assertion can tell rows apart, and the
	 * dates are written year-month-day so that text order and date order agree.
	 */
	private static Magazine magazine(int id, String createDate) {
		Magazine m = new Magazine();
		m.setFormatVersion("1.0");
		m.setId(id);
		m.setProductId("p" + id);
		m.setPrice("1.99");
		m.setEncrypt(1);
		m.setCreateDate(createDate);
		m.setStartTime("start" + id);
		return m;
	}

	/** Puts a magazine into the catalogue and returns it. */
	private Magazine catalogue(int id, String createDate) {
		Magazine m = magazine(id, createDate);
		db.insertMagazine(m, "tag" + id);
		return m;
	}

	@Test
	public void catalogueInsertKeepsTagAndUpdateOverwritesMatchedRowsOnly() {
		catalogue(1, "2026-01-01");
		catalogue(2, "2026-01-01");
		assertTrue(db.hasRecord("all_magazines", "nb_remark", "tag1"));

		Magazine changed = magazine(1, "2026-03-03");
		changed.setPrice("9.99");
		// This overwrites only the row with nb_id 1, remark included, since tag1 is no longer
		// found while tag2 still is.
		db.updateMagazine(changed, "nb_id", 1);

		assertFalse(db.hasRecord("all_magazines", "nb_remark", "tag1"));
		assertTrue(db.hasRecord("all_magazines", "nb_remark", "tag2"));
		db.insertDownloadMagazine(changed, null);
		// The download table has no price, date or encrypt columns, so these values come from the
		// updated catalogue row, and the 1.99 still found below belongs to issue 2.
		Magazine read = db.queryDownloadsByColumn("nb_id", "1").get(0);
		assertEquals("9.99", read.getPrice());
		assertEquals("2026-03-03", read.getCreateDate());
		assertEquals(1, read.getEncrypt());
		assertTrue(db.hasRecord("all_magazines", "nb_price", "1.99"));
	}

	@Test
	public void storeListIsNewestFirstWithTestReadAttached() {
		Magazine old = catalogue(1, "2026-01-01");
		Magazine recent = catalogue(2, "2026-02-01");
		db.insertStoreMagazine(old, "s");
		db.insertStoreMagazine(recent, "s");
		db.insertDownloadMagazine(recent, null);
		// Changing the object after the full row was written leaves that row's start time as
		// start2, so each insert stores the values it is given at that moment.
		recent.setStartTime("trial");
		db.insertTestDownloadMagazine(recent, null);

		List<Magazine> store = db.queryStoreMagazines();

		assertEquals(2, store.size());
		Magazine first = store.get(0);
		assertEquals(2, first.getId());
		assertEquals("p2", first.getProductId());
		assertEquals(1, first.getType());
		assertEquals("start2", first.getStartTime());
		assertEquals(0, first.getTestReadMagazine().getType());
		assertEquals("trial", first.getTestReadMagazine().getStartTime());
		assertEquals(1, store.get(1).getId());
		// Issue 1 has no download rows, yet it still gets a test-read object, whose download
		// fields stay null.
		assertNull(store.get(1).getStartTime());
		assertNull(store.get(1).getTestReadMagazine().getStartTime());
	}

	@Test
	public void downloadedListMergesBothKindsNewestFirstFullBeforeTestRead() {
		Magazine old = catalogue(1, "2026-01-01");
		Magazine recent = catalogue(2, "2026-02-01");
		// The test-read row is inserted first, but the merged list puts issue 2's full row before
		// its test-read row and both before the older issue 1.
		db.insertTestDownloadMagazine(recent, null);
		db.insertDownloadMagazine(old, null);
		db.insertDownloadMagazine(recent, null);

		List<Magazine> downloads = db.queryDownloadedMagazines();

		assertEquals(3, downloads.size());
		assertEquals(2, downloads.get(0).getId());
		assertEquals(1, downloads.get(0).getType());
		assertEquals(2, downloads.get(1).getId());
		assertEquals(0, downloads.get(1).getType());
		assertEquals(1, downloads.get(2).getId());
		assertEquals("p1", downloads.get(2).getProductId());
	}

	@Test
	public void undownloadedListKeepsOnlyRowsWithoutLocalPath() {
		Magazine done = catalogue(1, "2026-01-01");
		Magazine pending = catalogue(2, "2026-02-01");
		db.insertDownloadMagazine(done, null);
		db.insertDownloadMagazine(pending, null);
		db.insertTestDownloadMagazine(done, null);
		// Only issue 1's full row gets a path, so the list holds issue 2's full row and issue 1's
		// test-read row, newest first.
		db.updateField("download_magazines", "nb_id", 1, "nb_local_path", "/done");

		List<Magazine> undownloaded = db.queryUndownloadedMagazines();

		assertEquals(2, undownloaded.size());
		assertEquals(2, undownloaded.get(0).getId());
		assertEquals(1, undownloaded.get(1).getId());
		assertEquals(0, undownloaded.get(1).getType());
	}

	@Test
	public void fieldUpdatesChangeMatchedRowsOnly() {
		db.insertDownloadMagazine(catalogue(1, "2026-01-01"), null);
		db.insertDownloadMagazine(catalogue(2, "2026-01-01"), null);

		db.updateField("download_magazines", "nb_id", 1, "nb_local_path", "/a");
		assertEquals("/a", db.queryDownloadsByColumn("nb_id", "1").get(0).getLocalPath());
		assertNull(db.queryDownloadsByColumn("nb_id", "2").get(0).getLocalPath());

		// Both keys must match, and issue 2 has product p2, so this call with p1 changes nothing.
		db.updateFieldByTwoKeys("download_magazines", "nb_id", 2, "nb_product_id", "p1",
				"nb_local_path", "/wrong");
		db.updateFieldByTwoKeys("download_magazines", "nb_id", 2, "nb_product_id", "p2",
				"nb_local_path", "/b");
		assertEquals("/a", db.queryDownloadsByColumn("nb_id", "1").get(0).getLocalPath());
		assertEquals("/b", db.queryDownloadsByColumn("nb_id", "2").get(0).getLocalPath());

		// This matches on the column's current value rather than on a key, so only the row holding
		// /a becomes /c.
		db.updateFieldByKey("download_magazines", "nb_local_path", "/a", "/c");
		assertEquals("/c", db.queryDownloadsByColumn("nb_id", "1").get(0).getLocalPath());
		assertEquals("/b", db.queryDownloadsByColumn("nb_id", "2").get(0).getLocalPath());
	}

	@Test
	public void lookUpsFindOnlyMatchingRowsInTheirOwnTable() {
		Magazine m = catalogue(1, "2026-01-01");
		catalogue(2, "2026-01-01");
		assertTrue(db.hasRecord("all_magazines", "nb_product_id", "p1"));
		assertFalse(db.hasRecord("all_magazines", "nb_product_id", "p9"));
		assertTrue(db.isRecordPresent("all_magazines", "nb_product_id", "p2"));
		assertFalse(db.isRecordPresent("all_magazines", "nb_product_id", "p9"));

		db.insertTestDownloadMagazine(m, null);
		// hasDownloads looks only at the full-download table, so a test-read row alone leaves it
		// false.
		assertFalse(db.hasDownloads());
		assertTrue(db.queryDownloadsByColumn("nb_product_id", "p1").isEmpty());
		List<Magazine> tests = db.queryTestDownloadsByColumn("nb_product_id", "p1");
		assertEquals(1, tests.size());
		assertEquals(0, tests.get(0).getType());

		db.insertDownloadMagazine(m, null);
		assertTrue(db.hasDownloads());
		List<Magazine> full = db.queryDownloadsByColumn("nb_product_id", "p1");
		assertEquals(1, full.size());
		assertEquals(1, full.get(0).getType());
		assertTrue(db.queryTestDownloadsByColumn("nb_product_id", "p2").isEmpty());
	}

	@Test
	public void deleteRecordsCountsRowsAndClearTableEmpties() {
		Magazine m = catalogue(1, "2026-01-01");
		catalogue(2, "2026-01-01");
		db.insertDownloadMagazine(m, null);
		db.insertDownloadMagazine(m, null);

		// deleteRecords returns the number of rows removed, which is both duplicate rows for issue
		// 1 at first and then zero.
		assertEquals(2, db.deleteRecords("download_magazines", "nb_id", "1"));
		assertEquals(0, db.deleteRecords("download_magazines", "nb_id", "1"));
		assertFalse(db.hasDownloads());

		db.clearTable("all_magazines");
		assertFalse(db.hasRecord("all_magazines", "nb_product_id", "p2"));
	}

	@Test
	public void deletedFileIsReplacedByANewEmptyOne() {
		// The database file lives on external storage, so storage is marked as mounted before the
		// file is deleted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		catalogue(1, "2026-01-01");
		File file = new File(AppConfig.APP_ROOT_DIR + "/brirevia/magazines/downloads.db");
		assertTrue(file.delete());

		// With its file gone, the database answers from an empty file, and the next insert writes
		// to a file at the same path.
		assertFalse(db.hasRecord("all_magazines", "nb_product_id", "p1"));
		catalogue(2, "2026-01-01");
		assertTrue(db.hasRecord("all_magazines", "nb_product_id", "p2"));
		assertTrue(file.exists());
	}

	@Test
	public void emptyNamesAreIgnored() {
		Magazine m = catalogue(1, "2026-01-01");
		db.insertDownloadMagazine(m, null);

		// An empty table or column name makes hasRecord answer false and deleteRecords return -1
		// without touching any row.
		assertFalse(db.hasRecord("", "nb_id", "1"));
		assertFalse(db.hasRecord("all_magazines", "", "1"));
		assertEquals(-1, db.deleteRecords("", "nb_id", "1"));
		assertEquals(-1, db.deleteRecords("all_magazines", "", "1"));
		db.clearTable("");
		db.updateField("", "nb_id", 1, "nb_local_path", "/x");
		db.updateField("download_magazines", "", 1, "nb_local_path", "/x");
		db.updateField("download_magazines", "nb_id", 1, "", "/x");
		db.updateFieldByTwoKeys("", "nb_id", 1, "nb_product_id", "p1", "nb_local_path", "/x");
		db.updateFieldByTwoKeys("download_magazines", "", 1, "nb_product_id", "p1", "nb_local_path", "/x");
		db.updateFieldByTwoKeys("download_magazines", "nb_id", 1, "nb_product_id", "p1", "", "/x");
		db.updateFieldByKey("", "nb_local_path", null, "/x");
		db.updateFieldByKey("download_magazines", "", null, "/x");

		// None of the calls with an empty name changed anything, since the catalogue row, the
		// download row and its null local path all remain.
		assertTrue(db.hasRecord("all_magazines", "nb_id", "1"));
		assertTrue(db.hasDownloads());
		assertNull(db.queryDownloadsByColumn("nb_id", "1").get(0).getLocalPath());
	}
}
