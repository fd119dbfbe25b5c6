/*
 * Exposes the golf database to other components through content URIs. A static UriMatcher, built
 * once in onCreate, maps each incoming URI to a code. query turns that code into a table or join
 * plus a where clause. insert and delete act only on the ranking table, and update always throws.
 * Writes notify the course URI, and query registers each cursor on its own request URI, so cursors
 * watching course URIs can be told to reload.
 */
package com.velteza.coursecritic.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class GolfProvider extends ContentProvider {
    public static final String CONTENT_AUTHORITY = "com.velteza.coursecritic.golfprovider";

    //paths for golf course
    public static final String PATH_COURSE = "course";
    /**
     * Codes returned by the matcher; getType, query, insert and delete each switch on them.
     */
    private static final int ALL_COURSES = 1;
    private static final int COURSE_LIST = 2;
    private static final int COURSE_ITEM = 3;

    //paths for ranking table
    public static final String PATH_RANKING = "ranking";
    private static final int RANKING = 4;

    //paths for social table
    public static final String PATH_SOCIAL = "social";
    private static final int SOCIAL = 5;

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * Static and built lazily in onCreate, so every other method relies on onCreate having run
     * first. A later provider instance reuses the matcher built by the first one.
     */
    private static UriMatcher sUriMatcher = null;

    private ContentResolver mResolver;
    private GolfDatabase mDatabaseHelper;

    /**
     * '*' matches any one segment and '#' matches only digits. So course/Best in State/12 hits
     * COURSE_ITEM, while course/Best in State hits COURSE_LIST.
     */
    private static UriMatcher buildUriMatcher(Context context) {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // "course"
        matcher.addURI(CONTENT_AUTHORITY, PATH_COURSE, ALL_COURSES);

        // "course/A"
        matcher.addURI(CONTENT_AUTHORITY, PATH_COURSE + "/*", COURSE_LIST);

        // "course/A/222"
        matcher.addURI(CONTENT_AUTHORITY, PATH_COURSE + "/*/#", COURSE_ITEM);

        // "ranking"
        matcher.addURI(CONTENT_AUTHORITY, PATH_RANKING, RANKING);

        // "social"
        matcher.addURI(CONTENT_AUTHORITY, PATH_SOCIAL, SOCIAL);

        return matcher;
    }

    public GolfProvider() {
    }

    @Override
    public boolean onCreate() {
        // The null checks make a repeated call keep the existing objects. The helper opens the
        // database file only when a query or write first asks for it.
        synchronized(this) {
            if (mDatabaseHelper == null) {
                mDatabaseHelper = new GolfDatabase(getContext());
            }

            if (mResolver == null) {
                mResolver = getContext().getContentResolver();
            }

            if (sUriMatcher == null) {
                sUriMatcher = buildUriMatcher(getContext());
            }

            return true;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs throw here, whereas query returns null for them.
        switch(sUriMatcher.match(uri)) {
            case ALL_COURSES:
                return GolfModel.GolfCourse.CONTENT_TYPE;
            case COURSE_LIST:
                return GolfModel.GolfCourse.CONTENT_TYPE;
            case COURSE_ITEM:
                return GolfModel.GolfCourse.CONTENT_ITEM_TYPE;
            case RANKING:
                return GolfModel.Ranking.CONTENT_TYPE;
            case SOCIAL:
                return GolfModel.SocialItem.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // On this first open, the helper may create or upgrade the file.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        String id = null;

        switch(sUriMatcher.match(uri)) {
            case ALL_COURSES:
                //table_name
                builder.setTables(GolfDatabase.Tables.GOLF_COURSE);
                break;
            case COURSE_LIST:
                //table_name
                builder.setTables(GolfDatabase.Tables.RANKED_COURSE);

                // where list_name=
                String tabName = uri.getLastPathSegment();
                // appendWhereEscapeString quotes the value and escapes any quotes inside it. The
                // last segment arrives decoded, so .../course/My%20Favorites selects list_name 'My
                // Favorites'.
                builder.appendWhere(GolfModel.Ranking.LIST_NAME + "=");
                builder.appendWhereEscapeString(tabName);
                break;
            case COURSE_ITEM:
                //table_name
                builder.setTables(GolfDatabase.Tables.RANKED_COURSE);

                // where course_id=
                id = String.valueOf(ContentUris.parseId(uri));
                // parseId reads the last segment as a long, and the matcher's '#' already
                // guaranteed digits, so the id needs no quoting.
                builder.appendWhere(GolfModel.GolfCourse.COURSE_ID + "=" + id);

                // and list_name=
                String courseTab = uri.getPathSegments().get(1);
                // For course/Best in State/42 the segments are course, Best in State and 42, so
                // index 1 is the list name. The full clause becomes course_id=42 AND
                // list_name='Best in State'.
                builder.appendWhere(" AND " + GolfModel.Ranking.LIST_NAME + "=");
                builder.appendWhereEscapeString(courseTab);
                break;
            case SOCIAL:
                builder.setTables(GolfDatabase.Tables.SOCIAL_ITEM);
                break;
            default:
                // Any other code, including the ranking URI, gets a null cursor instead of an
                // exception.
                return cursor;
        }

        //tables, where, select args, group by, having, sortby/limit
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // The builder combines the caller's selection with the appended where clause. Registering
        // the cursor on the request URI lets later notifyChange calls reach it.
        if (cursor != null) {
            cursor.setNotificationUri(mResolver, uri);
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int affected = 0;

        switch (sUriMatcher.match(uri)) {
            case RANKING:
                String tableName = GolfDatabase.Tables.RANKING;
                // Returns the number of rows removed; a null selection removes every ranking row.
                // The course URI is notified rather than the ranking one, because course-list
                // queries join rankings.
                affected = db.delete(tableName, selection, selectionArgs);

                //notify observers
                mResolver.notifyChange(GolfModel.GolfCourse.CONTENT_URI, null);
                break;
            default:
                throw new IllegalStateException("GolfProvider cannot delete uri " + uri);
        }

        return affected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case RANKING:
                String tableName = GolfDatabase.Tables.RANKING;
                // The new row id is ignored, and the request URI itself is returned rather than a
                // per-row URI. A clash on course id and list name replaces the older row because
                // of the table's conflict rule.
                db.insert(tableName, null, values);

                //notify observers
                mResolver.notifyChange(GolfModel.GolfCourse.CONTENT_URI, null);

                //return the URI
                return uri;
            default:
                throw new IllegalStateException("GolfProvider cannot insert uri " + uri);
        }
    }

    /**
     * Every update attempt throws. Changing a rank therefore means deleting the ranking row and
     * inserting it again, or inserting over it so the conflict rule replaces it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // don't support
        throw new IllegalStateException("Cannot update content with GolfProvider");
    }

}
