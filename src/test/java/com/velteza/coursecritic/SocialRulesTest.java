/*
 * Checks rules below the UI against a real database and real files. It covers Twitter and Facebook
 * handlers turning canned JSON into social_item rows, AdManager building ad views from files in
 * its folder, and FileUtils.unzip keeping entries inside the target folder. The feed tests never
 * reach the network: feed() hands each handler's request a fabricated 200 response, stores the
 * result, and rows() reads the table back as one flat string. The ad test sets AdManager's static
 * sInstance to null before each configuration and at the end, so no test sees an instance left by
 * another.
 */
package com.velteza.coursecritic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velteza.coursecritic.provider.GolfDatabase;
import com.velteza.coursecritic.social.FacebookHandler;
import com.velteza.coursecritic.social.SocialHandler;
import com.velteza.coursecritic.social.TwitterHandler;
import com.velteza.coursecritic.util.AdManager;
import com.velteza.coursecritic.util.FileUtils;
import com.velteza.coursecritic.util.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * Each test opens a writable database in Robolectric's fresh per-test application, so rows
	 * never carry over between tests.
	 */
	private final SQLiteDatabase mDb = new GolfDatabase(mApp).getWritableDatabase();

	@Test
	@Config(qualifiers = "de") // a German device still reads Twitter's English day and month names
	public void feedsBecomeRowsAndAnUnreadableDateOnlyLosesTheDate() throws Exception {
		Host.server(); // the handlers read their server settings once, when first loaded
		TwitterHandler twitter = new TwitterHandler("@golf");
		feed(twitter, "{\"results\":[" + tweet("2", "Mon, 20 Jun 2011 15:30:00 +0000") + "," + tweet("1", "yesterday")
				+ "]}");
		FacebookHandler facebook = new FacebookHandler("page", "ID", "SECRET");
		feed(facebook, "{\"data\":[" + post("p1", "2011-06-20T15:13:00+0000") + "," + post("p2", "20/06/2011")
				+ ",{\"id\":\"p3\"}," + post("p4", "2011-06-20T15:13:00+0000") + "]}");

		// Rows sort by account, then by id as text. Tweet 2's date becomes 1308583800000 ms and
		// post p1's becomes 1308582780000, which is 1,020,000 ms or 17 minutes earlier, matching
		// 15:30 against 15:13 UTC. Tweet 1 and post p2 keep their rows with a null date. p3, which
		// has only an id, and p4 leave no row.
		assertEquals("@golf|2|1|golf|text 1|golf.png|null|null;@golf|2|2|golf|text 2|golf.png|null|1308583800000;"
				+ "page|1|p1|Page|text p1|pic|desc|1308582780000;page|1|p2|Page|text p2|pic|desc|null;", rows());
	}

	@Test
	public void storingReplacesOnlyTheAccountsRowsAndBadJsonKeepsNone() throws Exception {
		Host.server(); // the handlers read their server settings once, when first loaded
		TwitterHandler twitter = new TwitterHandler("@golf");
		// An empty created_at is stored as a null date, as the expected rows below show.
		feed(twitter, "{\"results\":[" + tweet("1", "") + "," + tweet("2", "") + "]}");
		TwitterHandler other = new TwitterHandler("other");
		feed(other, "{\"results\":[" + tweet("9", "") + "]}");
		feed(twitter, "{\"results\":[" + tweet("3", "") + "]}");
		// Storing @golf again replaced tweets 1 and 2 with tweet 3 and left the other account's
		// row 9 untouched.
		assertEquals("@golf|2|3|golf|text 3|golf.png|null|null;other|2|9|golf|text 9|golf.png|null|null;", rows());

		// This JSON is cut off after an opening entry. The expected rows show that @golf then
		// keeps no row at all, not even the earlier tweet 3.
		feed(twitter, "{\"results\":[" + tweet("4", "") + ",");
		FacebookHandler facebook = new FacebookHandler("page", "ID", "SECRET");
		feed(facebook, "{\"data\":[" + post("p1", "") + "]}");
		// A non-JSON answer likewise removes the page's row p1, which was stored just before.
		feed(facebook, "<html>");
		assertEquals("other|2|9|golf|text 9|golf.png|null|null;", rows());
	}

	@Test
	public void adsNeedTheirDefinitionAndAPageWithoutAnAdStaysEmpty() throws Exception {
		File dir = new File(mApp.getDir(AdManager.AD_DIR, Context.MODE_PRIVATE), "ads");
		// With no instance, the first adView reads a folder that does not exist yet and must show
		// nothing.
		ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
		try {
			assertNull(adView(AdManager.AD_HOME).getDrawable());

			dir.mkdirs();
			// ads.xml names the image as ads/a.png, relative to the AD_DIR directory that holds
			// the ads folder.
			Files.copy(Paths.get("stubs/data/ads/home.png"), new File(dir, "a.png").toPath());
			write(new File(dir, "ads.xml"), "<ads useDoubleClick=\"0\"><ad name=\"ads/a.png\" url=\"http://x/\"/></ads>");
			ImageView ad = adView(AdManager.AD_HOME);
			assertTrue(((BitmapDrawable) ad.getDrawable()).getBitmap() != null && ad.hasOnClickListeners());
			// With only this one ad defined, the social page gets no drawable.
			assertNull(adView(AdManager.AD_SOCIAL).getDrawable());

			ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
			write(new File(dir, "ads.xml"), "<ads useDoubleClick=\"1\"><ad name=\"ads/a.png\"/></ads>");
			try {
				// useDoubleClick="1" must make createAdView throw IllegalStateException, which is
				// caught and ignored below.
				adView(AdManager.AD_HOME);
				fail("DoubleClick accepted");
			} catch (IllegalStateException expected) {
			}
		} finally {
			// Cleared again so later tests build their own instance.
			ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
		}
	}

	@Test
	public void unzipSkipsEntriesThatClimbOutOfTheFolder() throws Exception {
		File root = new File(mApp.getFilesDir(), "zip");
		File dir = new File(root, "in");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Two names climb out of the folder: ../x resolves to root/x and a/../../y to root/y.
			// Only a/b.txt stays under in. Each entry holds its own name as content, so the
			// read-back proves the right entry landed.
			for (String name : new String[] { "../x", "a/../../y", "a/b.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		FileUtils.unzip(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), dir);

		assertEquals("a/b.txt", new String(Files.readAllBytes(new File(dir, "a/b.txt").toPath()), StandardCharsets.UTF_8));
		// root holding only in shows neither escaping entry was written beside it. in holding only
		// a shows nothing landed at its top level.
		assertArrayEquals(new String[] { "in" }, root.list());
		assertArrayEquals(new String[] { "a" }, dir.list());
	}

	/** Hands the handler's request the server's answer, then stores what it kept. */
	private void feed(SocialHandler handler, String json) throws Exception {
		// fetchSocialItems only builds the request here. Nothing is sent; its response handler
		// receives the fabricated answer directly.
		HttpRequest request = handler.fetchSocialItems();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(json, "UTF-8"));
		request.getResponseHandler().handleResponse(response);
		// Writes into this test's database whatever the handler kept from that answer.
		handler.storeSocialItems(mDb);
	}

	/**
	 * The id fills both id_str and the text, so each stored row can be traced back to its tweet.
	 */
	private static String tweet(String id, String date) {
		return "{\"from_user\":\"golf\",\"profile_image_url\":\"golf.png\",\"text\":\"text " + id + "\",\"id_str\":\"" + id
				+ "\",\"created_at\":\"" + date + "\"}";
	}

	/**
	 * Every post shares sender, description and picture, so only the id, text and date tell rows
	 * apart.
	 */
	private static String post(String id, String date) {
		return "{\"id\":\"" + id + "\",\"from\":{\"name\":\"Page\"},\"message\":\"text " + id
				+ "\",\"description\":\"desc\",\"picture\":\"pic\",\"created_time\":\"" + date + "\"}";
	}

	private String rows() {
		StringBuilder rows = new StringBuilder();
		// desc is quoted because DESC is an SQL keyword.
		try (Cursor c = mDb.rawQuery("SELECT acct_name, feed_type, id, from_user, body_text, image_url, \"desc\", date"
				+ " FROM social_item ORDER BY acct_name, id", null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Columns are joined with | and each row ends with ;. A SQL NULL comes back
					// from getString as null and StringBuilder prints it as "null".
					rows.append(c.getString(i)).append(i < c.getColumnCount() - 1 ? "|" : ";");
				}
			}
		}
		return rows.toString();
	}

	private ImageView adView(int page) {
		// Goes through the shared singleton, so the result depends on the last reset and the files
		// on disk.
		return (ImageView) AdManager.getInstance().createAdView(mApp, page);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
