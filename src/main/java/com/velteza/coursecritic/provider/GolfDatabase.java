/*
 * Creates and versions the SQLite file behind the golf content provider. It holds courses,
 * per-list course rankings, followed social feeds, their fetched items and queued requests. The
 * framework calls onCreate on first open and onUpgrade when the stored version is below
 * DATABASE_VERSION. The upgrade drops every table and rebuilds it, so all stored rows are lost.
 * The Tables names, including two join expressions used as a from-clause, are what the provider
 * hands to its query builder.
 */
package com.velteza.coursecritic.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.velteza.coursecritic.provider.GolfModel.GolfCourse;
import com.velteza.coursecritic.provider.GolfModel.SocialItem;

public class GolfDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open run onUpgrade, which wipes and recreates all five
     * tables.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "golf.db";

    private static final String TAG = "GolfDB";

    public interface Tables {
        String GOLF_COURSE = "golf_course";
        /**
         * This is a left join that keeps only courses with no ranking row. The WHERE clause is
         * already inside the string, so a query using it as its table clause is filtered before
         * any other condition is added. The unprefixed column names work because the course side
         * uses course_id and the ranking side uses fk_course_id.
         */
        String ORPHAN_COURSE = GOLF_COURSE + " LEFT OUTER JOIN ranking ON " + GolfCourse.COURSE_ID + "=" + GolfModel.Ranking.COURSE_ID + " WHERE " + GolfModel.Ranking.COURSE_ID + " IS NULL";
        /**
         * Yields one row per ranking entry joined to its course. A course ranked in three lists
         * appears three times, which is why the provider adds a list_name condition on top of it.
         */
        String RANKED_COURSE = GOLF_COURSE + " INNER JOIN ranking ON " + GolfCourse.COURSE_ID + "=" + GolfModel.Ranking.COURSE_ID;
        String RANKING = "ranking";
        String SOCIAL_ITEM = "social_item";
        String SOCIAL_FEED = "social_feed";
        String PENDING_REQUEST = "pending_request";
    }

    public GolfDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each UNIQUE ... ON CONFLICT REPLACE clause turns a clashing insert into a delete of the old
     * row followed by the new insert, so the new row gets a fresh _id. The key is course_id for
     * golf_course and the pair of course id and list name for ranking, so a course holds at most
     * one rank per list. pending_request has no unique key, so duplicate url and post pairs are
     * kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table "golf_course"
        db.execSQL("CREATE TABLE " + Tables.GOLF_COURSE + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GolfCourse.COURSE_ID + " INTEGER, " +
                GolfCourse.FACILITY_NAME + " TEXT, " +
                GolfCourse.COURSE_TYPE + " TEXT, " +
                GolfCourse.LATITUDE + " FLOAT, " +
                GolfCourse.LONGITUDE + " FLOAT, " +
                GolfCourse.YARDS + " INTEGER DEFAULT 0, " +
                GolfCourse.PAR + " INTEGER DEFAULT 0, " +
                GolfCourse.ARCHITECT + " TEXT, " +
                GolfCourse.ADDRESS_1 + " TEXT, " +
                GolfCourse.ADDRESS_2 + " TEXT, " +
                GolfCourse.CITY + " TEXT, " +
                GolfCourse.STATE + " TEXT, " +
                GolfCourse.POSTAL_CODE + " TEXT, " +
                GolfCourse.COUNTRY + " TEXT, " +
                GolfCourse.PHONE + " TEXT, " +
                GolfCourse.COMMENT + " TEXT, " +
                "UNIQUE (" + GolfCourse.COURSE_ID + ") ON CONFLICT REPLACE);");

        // create table "ranking"
        db.execSQL("CREATE TABLE " + Tables.RANKING + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GolfModel.Ranking.RANKING_ID + " INTEGER, " +
                GolfModel.Ranking.LIST_NAME + " TEXT, " +
                GolfModel.Ranking.YEAR + " INTEGER, " +
                GolfModel.Ranking.RANK + " INTEGER DEFAULT 0, " +
                GolfModel.Ranking.POINTS + " INTEGER DEFAULT 0, " +
                GolfModel.Ranking.COURSE_ID + " INTEGER, " +
                GolfModel.Ranking.COURSE_NAME + " TEXT, " +
                "UNIQUE (" + GolfModel.Ranking.COURSE_ID + ", " + GolfModel.Ranking.LIST_NAME + ") ON CONFLICT REPLACE);");

        // social feed
        db.execSQL("CREATE TABLE " + Tables.SOCIAL_FEED + " (" +
                SocialItem._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GolfModel.SocialFeed.FEED_TYPE + " INTEGER, " +
                GolfModel.SocialFeed.ACCT_NAME + " TEXT, " +
                "UNIQUE (" + GolfModel.SocialFeed.FEED_TYPE + ", " + GolfModel.SocialFeed.ACCT_NAME + ") ON CONFLICT REPLACE);");

        // social item
        db.execSQL("CREATE TABLE " + Tables.SOCIAL_ITEM + " (" +
                SocialItem._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GolfModel.SocialItem.ACCT_NAME + " TEXT, " +
                GolfModel.SocialItem.ITEM_ID + " TEXT, " +
                GolfModel.SocialItem.FROM + " TEXT, " +
                GolfModel.SocialItem.TEXT + " TEXT, " +
                GolfModel.SocialItem.DESC + " TEXT, " +
                GolfModel.SocialItem.IMAGE_URL + " TEXT, " +
                SocialItem.DATE + " INTEGER, " +
                GolfModel.SocialItem.FEED_TYPE + " INTEGER, " +
                "UNIQUE (" + GolfModel.SocialItem.ITEM_ID + "," + GolfModel.SocialItem.ACCT_NAME + ") ON CONFLICT REPLACE);");

        // pending request
        db.execSQL("CREATE TABLE " + Tables.PENDING_REQUEST + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GolfModel.PendingRequestColumns.URL + " TEXT, " +
                GolfModel.PendingRequestColumns.POST + " TEXT);");

        Log.i(TAG, "Database created.");
    }

    /**
     * Ignores both version numbers. Any upgrade discards all data, including ranking rows for
     * personal lists and queued pending requests, before rebuilding the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.GOLF_COURSE);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.RANKING);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SOCIAL_ITEM);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SOCIAL_FEED);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PENDING_REQUEST);
        Log.i(TAG, "Database destroyed.");

        // The drops must come first, because onCreate uses plain CREATE TABLE without IF NOT
        // EXISTS and would fail on a table that still exists.
        onCreate(db);
    }
}
