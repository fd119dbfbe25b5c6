/*
 * Robolectric tests of GolfProvider: URI matching to MIME types, query results per URI, and which
 * writes each table allows. Before each test Host.startup() loads course data and a fresh provider
 * is registered under CONTENT_AUTHORITY. The tests then read row counts through count and build
 * ranking rows with ranking, always for course 1014.
 */
package com.velteza.coursecritic.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velteza.coursecritic.Host;
import com.velteza.coursecritic.provider.GolfModel.GolfCourse;
import com.velteza.coursecritic.provider.GolfModel.Ranking;
import com.velteza.coursecritic.provider.GolfModel.SocialItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GolfProviderTest {
	private GolfProvider mProvider;

	@Before
	public void downloadCourses() throws Exception {
		Host.startup();
		// Registers the provider under its authority so the content URIs below resolve to it.
		mProvider = Robolectric.setupContentProvider(GolfProvider.class, GolfProvider.CONTENT_AUTHORITY);
	}

	@Test
	public void urisMatchTheirTablesAndUnknownOnesFail() {
		assertEquals(GolfCourse.CONTENT_TYPE, mProvider.getType(GolfCourse.CONTENT_URI));
		assertEquals(GolfCourse.CONTENT_TYPE, mProvider.getType(GolfCourse.createUri("100 Greatest")));
		assertEquals(GolfCourse.CONTENT_ITEM_TYPE, mProvider.getType(GolfCourse.createUri("100 Greatest", 1014)));
		assertEquals(Ranking.CONTENT_TYPE, mProvider.getType(Ranking.CONTENT_URI));
		assertEquals(SocialItem.CONTENT_TYPE, mProvider.getType(SocialItem.CONTENT_URI));

		// 25 courses in all, 15 of them in "100 Greatest", and none for a list name that is not in
		// the data.
		assertEquals(25, count(GolfCourse.CONTENT_URI));
		assertEquals(15, count(GolfCourse.createUri("100 Greatest")));
		assertEquals(0, count(GolfCourse.createUri("Cooper's Hollow")));
		// An item URI joins list and course: course 1014 is rank 1 in "100 Greatest" and absent
		// from "100 Greatest Public".
		Cursor item = mProvider.query(GolfCourse.createUri("100 Greatest", 1014), null, null, null, null);
		item.moveToFirst();
		assertEquals(1, item.getCount());
		assertEquals(1, item.getInt(item.getColumnIndex("rank")));
		assertEquals(0, count(GolfCourse.createUri("100 Greatest Public", 1014)));
		assertNotNull(mProvider.query(SocialItem.CONTENT_URI, null, null, null, null));

		// An unknown path makes query return null but getType throw; the Ranking table URI cannot
		// be queried directly either.
		Uri unknown = Uri.withAppendedPath(GolfProvider.BASE_CONTENT_URI, "course/100 Greatest/x");
		assertNull(mProvider.query(unknown, null, null, null, null));
		assertNull(mProvider.query(Ranking.CONTENT_URI, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> mProvider.getType(unknown));
	}

	@Test
	public void rankingInsertReplacesDeleteTakesASelectionAndUpdateThrows() {
		// Insert returns the table URI, not a row URI. A second insert for the same list and
		// course replaces the first, so My Wish List keeps one row, with 850 points.
		assertEquals(Ranking.CONTENT_URI, mProvider.insert(Ranking.CONTENT_URI, ranking("My Wish List", 0)));
		mProvider.insert(Ranking.CONTENT_URI, ranking("My Wish List", 850));
		mProvider.insert(Ranking.CONTENT_URI, ranking("My Pegboard", 0));
		Cursor wish = mProvider.query(GolfCourse.createUri("My Wish List"), null, null, null, null);
		wish.moveToFirst();
		assertEquals(1, wish.getCount());
		assertEquals(850, wish.getInt(wish.getColumnIndex("points")));

		// Delete keeps to its selection: only the My Wish List row goes, while My Pegboard and the
		// downloaded "100 Greatest" rankings stay.
		assertEquals(1, mProvider.delete(Ranking.CONTENT_URI, "list_name=?", new String[] { "My Wish List" }));
		assertEquals(0, count(GolfCourse.createUri("My Wish List")));
		assertEquals(1, count(GolfCourse.createUri("My Pegboard")));
		assertEquals(15, count(GolfCourse.createUri("100 Greatest")));

		// Rankings cannot be updated, and courses can be neither inserted nor deleted through the
		// provider.
		assertThrows(IllegalStateException.class,
				() -> mProvider.update(Ranking.CONTENT_URI, ranking("My Pegboard", 1), null, null));
		assertThrows(IllegalStateException.class, () -> mProvider.insert(GolfCourse.CONTENT_URI, ranking("x", 0)));
		assertThrows(IllegalStateException.class, () -> mProvider.delete(GolfCourse.CONTENT_URI, null, null));
	}

	/**
	 * Every row points at course 1014, so the rows differ only in list name and points.
	 */
	private static ContentValues ranking(String list, int points) {
		ContentValues values = new ContentValues();
		values.put("list_name", list);
		values.put("fk_course_id", 1014);
		values.put("points", points);
		return values;
	}

	private int count(Uri uri) {
		return mProvider.query(uri, null, null, null, null).getCount();
	}
}
