/*
 * Talks to the content server through the shared HttpClient and writes what it gets into the
 * SQLite database and the "content" preferences file. Each read parses XML with an android.sax
 * element tree whose listeners fill local arrays or a CourseParser. A download is stored only
 * after the parser saw its root element end, and then inside one transaction, so a failed insert
 * leaves the old rows. Submissions go through submit, which keeps posts that could not be sent in
 * pending_request for executePendingRequests to retry.
 */
package com.velteza.coursecritic.golf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import com.velteza.coursecritic.provider.GolfDatabase.Tables;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.provider.GolfModel.GolfCourse;
import com.velteza.coursecritic.provider.GolfModel.PendingRequestColumns;
import com.velteza.coursecritic.provider.GolfModel.Ranking;
import com.velteza.coursecritic.provider.GolfModel.SocialFeed;
import com.velteza.coursecritic.social.FacebookHandler;
import com.velteza.coursecritic.social.SocialHandler;
import com.velteza.coursecritic.social.TwitterHandler;
import com.velteza.coursecritic.util.AdManager;
import com.velteza.coursecritic.util.DataUtils;
import com.velteza.coursecritic.util.HttpRequest;
import com.velteza.coursecritic.util.HttpRequestGroup;
import com.velteza.coursecritic.util.XmlRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;

/**
 * Client of the content server: content version and display flags, the course, ranking and feed
 * download, the ads, course search, submissions (kept in pending_request while they can't be
 * sent) and the social feeds. The server's base URL is the system property coursecritic.server.
 * ============================================================================
 */
public class CourseCritic {
	private static final String TAG = "CourseCritic";

	/**
	 * All content keys live in one private preferences file; updateContentVersion writes the
	 * server version and both flags together, while only setLocalContentVersion writes the local
	 * version.
	 */
	private static final String PREFS = "content";
	private static final String PREF_LOCAL_VERSION = "local_version";
	private static final String PREF_SERVER_VERSION = "server_version";
	private static final String PREF_SHOW_ARCHITECTS = "show_architects";
	private static final String PREF_SHOW_PARS_YARDS = "show_pars_yards";

	/**
	 * The server-owned lists, deleted before a full download's rankings are inserted; the three
	 * names fill the three placeholders of the delete in fetchAllCourses.
	 */
	private static final String[] PUBLISHED_LISTS = { Ranking.LIST_100_GREATEST,
			Ranking.LIST_100_GREATEST_PUBLIC, Ranking.LIST_BEST_IN_STATE };

	/**
	 * A course's element names in the server's XML and their golf_course columns, paired by index.
	 */
	private static final String[] COURSE_TAGS = { "course_id", "facility_name", "course_type",
			"latitude", "longitude", "yards", "par", "architect", "address_1", "address_2", "city",
			"state", "postal_code", "country", "phone", "comment" };
	/**
	 * Must keep the length and order of COURSE_TAGS, since CourseParser pairs index i of both
	 * arrays; e.g. tag "facility_name" fills GolfCourse.FACILITY_NAME.
	 */
	private static final String[] COURSE_COLUMNS = { GolfCourse.COURSE_ID, GolfCourse.FACILITY_NAME,
			GolfCourse.COURSE_TYPE, GolfCourse.LATITUDE, GolfCourse.LONGITUDE, GolfCourse.YARDS,
			GolfCourse.PAR, GolfCourse.ARCHITECT, GolfCourse.ADDRESS_1, GolfCourse.ADDRESS_2,
			GolfCourse.CITY, GolfCourse.STATE, GolfCourse.POSTAL_CODE, GolfCourse.COUNTRY,
			GolfCourse.PHONE, GolfCourse.COMMENT };

	private HttpClient mClient;
	private SQLiteDatabase mDb;

	public CourseCritic(HttpClient client, SQLiteDatabase db) {
		mClient = client;
		mDb = db;
	}

	/**
	 * Reads the base from the coursecritic.server system property at every call, with a local
	 * default, and appends the path unchanged, so the base must end with a slash.
	 */
	private static String url(String path) {
		return System.getProperty("coursecritic.server", "http://localhost:8080/") + path;
	}

	/**
	 * URL-encodes the value with Uri.encode; null is sent as an empty value, so param("zip", null)
	 * gives "zip=", the same as an empty field.
	 */
	private static String param(String name, String value) {
		return name + "=" + Uri.encode(value == null ? "" : value);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Both versions default to 0, so before any check and any local write the two compare equal.
	 */
	public static int getLocalContentVersion(Context context) {
		return prefs(context).getInt(PREF_LOCAL_VERSION, 0);
	}

	public static void setLocalContentVersion(Context context, int version) {
		prefs(context).edit().putInt(PREF_LOCAL_VERSION, version).commit();
	}

	public static int getServerContentVersion(Context context) {
		return prefs(context).getInt(PREF_SERVER_VERSION, 0);
	}

	public static boolean shouldShowArchitects(Context context) {
		return prefs(context).getBoolean(PREF_SHOW_ARCHITECTS, false);
	}

	public static boolean shouldShowParsAndYards(Context context) {
		return prefs(context).getBoolean(PREF_SHOW_PARS_YARDS, false);
	}

	/**
	 * Fetches and keeps the server's content version and display flags.
	 */
	public boolean updateContentVersion(final Context context) {
		// A one-element array because the anonymous listener cannot assign a captured local; it
		// stays false unless a root element named content was started.
		final boolean[] found = { false };
		RootElement root = new RootElement("content");
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The three values go out in one commit, so the version and flags always come from
				// the same response; a flag counts as set only when its attribute is exactly "1".
				prefs(context).edit()
						.putInt(PREF_SERVER_VERSION, DataUtils.safeInt(attributes.getValue("", "version")))
						.putBoolean(PREF_SHOW_ARCHITECTS, "1".equals(attributes.getValue("", "show_architects")))
						.putBoolean(PREF_SHOW_PARS_YARDS, "1".equals(attributes.getValue("", "show_pars_yards")))
						.commit();
				found[0] = true;
			}
		});

		try {
			// On an IOException the stored version and flags stay as they were.
			new XmlRequest(url("content/version"), root.getContentHandler()).execute(mClient);
		} catch (IOException e) {
			Log.e(TAG, "Content version check failed", e);
			return false;
		}
		// True only when the response's root was content; a reply with another root leaves the
		// preferences untouched and returns false.
		return found[0];
	}

	/**
	 * Downloads the courses, the published rankings and the social feeds, and replaces them in one
	 * transaction; the user's own lists stay.
	 */
	public boolean fetchAllCourses() {
		// The parser only collects rows in memory; nothing reaches the database until the whole
		// document has been read.
		CourseParser parser = new CourseParser();
		try {
			new XmlRequest(url("content/courses.zip"), parser.mRoot.getContentHandler(), true).execute(mClient);
		} catch (IOException e) {
			Log.e(TAG, "Course download failed", e);
			return false;
		}
		// mComplete stays false unless the coursecritic root element ended, so a reply with
		// another root writes nothing and the old lists stay.
		if (!parser.mComplete)
			return false;

		// Deletes and inserts share one transaction: an SQLException from any insert skips
		// setTransactionSuccessful, so endTransaction rolls back the deletes too.
		mDb.beginTransaction();
		try {
			// Only the three published lists and all feeds are cleared; golf_course rows are not
			// deleted, and lists such as My Ratings or Search Results are kept.
			mDb.delete(Tables.RANKING, Ranking.LIST_NAME + " IN (?, ?, ?)", PUBLISHED_LISTS);
			mDb.delete(Tables.SOCIAL_FEED, null, null);
			for (ContentValues v : parser.mCourses)
				mDb.insertOrThrow(Tables.GOLF_COURSE, null, v);
			for (ContentValues v : parser.mRankings)
				mDb.insertOrThrow(Tables.RANKING, null, v);
			for (ContentValues v : parser.mFeeds)
				mDb.insertOrThrow(Tables.SOCIAL_FEED, null, v);
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Storing courses failed", e);
			return false;
		} finally {
			mDb.endTransaction();
		}
		Log.i(TAG, parser.mCourses.size() + " courses, " + parser.mRankings.size() + " rankings");
		return true;
	}

	/**
	 * Downloads the ads zip and hands it to AdManager.
	 */
	public boolean downloadAdContent(final Context context) {
		try {
			new HttpRequest(url("content/ads.zip"), new ResponseHandler<Void>() {
				@Override
				public Void handleResponse(HttpResponse response) throws IOException {
					// A non-200 status throws HttpResponseException, which is an IOException, so
					// it ends in the catch below with false.
					int status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK)
						throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
					AdManager.storeAds(context, new ZipInputStream(response.getEntity().getContent()));
					// Releases whatever of the body AdManager left unread once the ads are stored.
					response.getEntity().consumeContent();
					return null;
				}
			}).execute(mClient);
		} catch (IOException e) {
			Log.e(TAG, "Ad download failed", e);
			return false;
		}
		return true;
	}

	/**
	 * The server's matches replace the "Search Results" list; their courses are stored too.
	 */
	public boolean searchCourses(String city, String state, String name) {
		CourseParser parser = new CourseParser();
		// Every field is sent even when empty; e.g. a search by state alone sends city= and name=
		// with no values.
		String query = url("content/search") + "?" + param("city", city) + "&" + param("state", state)
				+ "&" + param("name", name);
		try {
			new XmlRequest(query, parser.mRoot.getContentHandler()).execute(mClient);
		} catch (IOException e) {
			Log.e(TAG, "Search failed", e);
			return false;
		}
		// Same completeness check as fetchAllCourses: an unfinished document leaves the previous
		// search results in place.
		if (!parser.mComplete)
			return false;

		mDb.beginTransaction();
		try {
			// Only the Search Results list is replaced; each match is stored in golf_course and
			// also gets a ranking row of that list, which is what the search screen counts.
			mDb.delete(Tables.RANKING, Ranking.LIST_NAME + "=?", new String[] { Ranking.LIST_SEARCH_RESULTS });
			for (ContentValues course : parser.mCourses) {
				mDb.insertOrThrow(Tables.GOLF_COURSE, null, course);

				ContentValues v = new ContentValues();
				v.put(Ranking.LIST_NAME, Ranking.LIST_SEARCH_RESULTS);
				// Course values hold the XML text as strings, so the id is converted to a long for
				// the ranking row.
				v.put(Ranking.COURSE_ID, DataUtils.safeLong(course.getAsString(GolfCourse.COURSE_ID)));
				v.put(Ranking.COURSE_NAME, course.getAsString(GolfCourse.FACILITY_NAME));
				mDb.insertOrThrow(Tables.RANKING, null, v);
			}
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Storing search results failed", e);
			return false;
		} finally {
			mDb.endTransaction();
		}
		return true;
	}

	/**
	 * An accepted rating puts the course on "My Ratings" with the average in hundredths.
	 */
	public boolean submitRating(Context context, long courseId, float[] ratings, String email) {
		// Builds the comma-joined list and the sum in one pass; e.g. {4, 3.5, 5} gives
		// "4.0,3.5,5.0" and a total of 12.5.
		StringBuilder list = new StringBuilder();
		float total = 0;
		for (float r : ratings) {
			if (list.length() > 0)
				list.append(',');
			list.append(r);
			total += r;
		}
		String post = param("course_id", Long.toString(courseId)) + "&" + param("email", email) + "&"
				+ param("ratings", list.toString());
		// A queued rating (network failure) or a refused one returns false here and adds no My
		// Ratings row, even if executePendingRequests later delivers it.
		if (!submit(url("submit/rating"), post))
			return false;

		ContentValues v = new ContentValues();
		v.put(Ranking.LIST_NAME, Ranking.LIST_MY_RATINGS);
		v.put(Ranking.COURSE_ID, courseId);
		// Average times 100, rounded: 12.5 / 3 = 4.1667, stored as 417.
		v.put(Ranking.POINTS, Math.round(total / ratings.length * 100));
		// insert, unlike insertOrThrow, does not throw when the row cannot be written; the method
		// still returns true.
		mDb.insert(Tables.RANKING, null, v);
		// Observers of course URIs are told, so lists showing My Ratings reload.
		context.getContentResolver().notifyChange(GolfCourse.CONTENT_URI, null);
		return true;
	}

	public boolean submitComment(Context context, long courseId, String message, String email) {
		// Goes through submit, so a network failure queues the post in pending_request and returns
		// false.
		return submit(url("submit/comment"), param("course_id", Long.toString(courseId)) + "&"
				+ param("message", message) + "&" + param("email", email));
	}

	public boolean submitPanelistRequest(Context context, String first, String last, String email) {
		return submit(url("submit/panelist"), param("first", first) + "&" + param("last", last) + "&"
				+ param("email", email));
	}

	public boolean submitFeedback(Context context, boolean subscriber, String zip, String message) {
		return submit(url("submit/feedback"), param("subscriber", subscriber ? "1" : "0") + "&"
				+ param("zip", zip) + "&" + param("message", message));
	}

	/**
	 * Sends every kept request; a row that reaches the server is deleted, one that fails again stays.
	 */
	public void executePendingRequests() {
		// Rows are copied out and the cursor closed before any send, so deleting rows in the loop
		// below never touches an open cursor.
		List<String[]> pending = new ArrayList<String[]>();
		Cursor c = mDb.query(Tables.PENDING_REQUEST, new String[] { BaseColumns._ID,
				PendingRequestColumns.URL, PendingRequestColumns.POST }, null, null, null, null, null);
		try {
			while (c.moveToNext())
				pending.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		} finally {
			c.close();
		}

		for (String[] request : pending) {
			try {
				// Any answer counts as delivered: send returning false (a status other than ok)
				// still deletes the row; only an IOException keeps it for the next call.
				send(request[1], request[2]);
				mDb.delete(Tables.PENDING_REQUEST, BaseColumns._ID + "=?", new String[] { request[0] });
			} catch (IOException e) {
				Log.w(TAG, "Pending request failed again: " + request[1], e);
			}
		}
	}

	/**
	 * Fetches the feeds named in social_feed as one group of requests and stores their items.
	 */
	public boolean syncSocialFeeds(Context context) {
		List<SocialHandler> handlers = new ArrayList<SocialHandler>();
		Cursor c = mDb.query(Tables.SOCIAL_FEED, new String[] { SocialFeed.FEED_TYPE,
				SocialFeed.ACCT_NAME }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				// Rows of any other feed type get no handler and are skipped.
				if (c.getInt(0) == SocialFeed.TYPE_TWITTER)
					handlers.add(new TwitterHandler(c.getString(1)));
				else if (c.getInt(0) == SocialFeed.TYPE_FACEBOOK)
					handlers.add(new FacebookHandler(c.getString(1), "YOUR_FACEBOOK_APP_ID",
							"YOUR_FACEBOOK_APP_SECRET"));
			}
		} finally {
			c.close();
		}

		// Each handler builds its request first; the group runs them all, and one IOException ends
		// the sync before any handler stores its items.
		HttpRequestGroup group = new HttpRequestGroup("social");
		for (SocialHandler handler : handlers)
			group.addRequest(handler.fetchSocialItems());
		try {
			group.execute(mClient);
		} catch (IOException e) {
			Log.e(TAG, "Social sync failed", e);
			return false;
		}

		// Storing happens only after the whole group succeeded, so storeSocialItems works on the
		// responses fetched above.
		for (SocialHandler handler : handlers)
			handler.storeSocialItems(mDb);
		context.getContentResolver().notifyChange(GolfModel.SocialItem.CONTENT_URI, null);
		return true;
	}

	/**
	 * Posts a submission; one that can't be sent is kept in pending_request. True when the server
	 * accepted it.
	 */
	private boolean submit(String url, String post) {
		// Only an IOException queues the post; a server answer other than ok returns false without
		// queuing.
		try {
			return send(url, post);
		} catch (IOException e) {
			Log.w(TAG, "Keeping request for later: " + url, e);
			ContentValues v = new ContentValues();
			v.put(PendingRequestColumns.URL, url);
			v.put(PendingRequestColumns.POST, post);
			// The full URL is stored, so executePendingRequests reposts to that address even if
			// the base property later changes.
			mDb.insert(Tables.PENDING_REQUEST, null, v);
			return false;
		}
	}

	/**
	 * Sends one submission; true when the server answers <result status="ok"/>.
	 */
	private boolean send(String url, String post) throws IOException {
		// ok stays false unless a root element named result arrived with status exactly "ok".
		final boolean[] ok = { false };
		RootElement root = new RootElement("result");
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				ok[0] = "ok".equals(attributes.getValue("", "status"));
			}
		});
		// An IOException from the request goes to the caller, which decides whether to queue the
		// post.
		new XmlRequest(url, post, root.getContentHandler()).execute(mClient);
		return ok[0];
	}

	/**
	 * Collects the courses, rankings and feeds of the server's XML; mComplete is set only when the
	 * whole document was read.
	 */
	private static class CourseParser {
		/**
		 * The paths are fixed: only courses/course, rankings/ranking and social_feeds/feed under
		 * coursecritic are read.
		 */
		final RootElement mRoot = new RootElement("coursecritic");
		final List<ContentValues> mCourses = new ArrayList<ContentValues>();
		final List<ContentValues> mRankings = new ArrayList<ContentValues>();
		final List<ContentValues> mFeeds = new ArrayList<ContentValues>();
		boolean mComplete;
		/**
		 * The course being read; each field listener writes into it, so it must be set by a course
		 * start before its child tags arrive.
		 */
		ContentValues mCourse;

		CourseParser() {
			Element course = mRoot.getChild("courses").getChild("course");
			course.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					// The row is listed before its fields are read, so fields arriving later still
					// land in the listed row.
					mCourse = new ContentValues();
					mCourses.add(mCourse);
				}
			});
			for (int i = 0; i < COURSE_TAGS.length; i++) {
				final String column = COURSE_COLUMNS[i];
				// column is copied into a final local per pass so each listener keeps its own
				// column; values are stored as the raw element text.
				course.getChild(COURSE_TAGS[i]).setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						mCourse.put(column, body);
					}
				});
			}

			mRoot.getChild("rankings").getChild("ranking").setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					ContentValues v = new ContentValues();
					// Each ranking comes from its attributes alone; list_name and course_name are
					// stored as given, the numbers through DataUtils.
					v.put(Ranking.LIST_NAME, attributes.getValue("", "list_name"));
					v.put(Ranking.YEAR, DataUtils.safeInt(attributes.getValue("", "year")));
					v.put(Ranking.RANK, DataUtils.safeInt(attributes.getValue("", "rank")));
					v.put(Ranking.POINTS, DataUtils.safeInt(attributes.getValue("", "points")));
					v.put(Ranking.COURSE_ID, DataUtils.safeLong(attributes.getValue("", "course_id")));
					v.put(Ranking.COURSE_NAME, attributes.getValue("", "course_name"));
					mRankings.add(v);
				}
			});

			mRoot.getChild("social_feeds").getChild("feed").setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					ContentValues v = new ContentValues();
					v.put(SocialFeed.FEED_TYPE, DataUtils.safeInt(attributes.getValue("", "feed_type")));
					v.put(SocialFeed.ACCT_NAME, attributes.getValue("", "acct_name"));
					mFeeds.add(v);
				}
			});

			// Fires when the root element closes, the last event of a full document.
			mRoot.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					mComplete = true;
				}
			});
		}
	}
}
