/*
 * Holds the column names, content URIs and MIME types that the provider and its clients share.
 * Package-private column interfaces list each table's columns and inherit _id from BaseColumns.
 * The public classes and interfaces implement or extend them, so callers reach every constant
 * through GolfCourse, Ranking, SocialItem, SocialFeed or PendingRequestColumns. Each CONTENT_URI
 * extends the provider's base URI with a path that the provider's URI matcher recognises.
 */
package com.velteza.coursecritic.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract between the golf content provider and other clients.
 */
public class GolfModel {
    private GolfModel() {
    }

    interface GolfCourseColumns extends BaseColumns {
       String COURSE_ID = "course_id";     //db id
       String FACILITY_NAME = "facility_name";
       String COURSE_TYPE = "course_type";
       String LATITUDE = "latitude";
       String LONGITUDE = "longitude";
       String YARDS = "yards";
       String PAR = "par";
       String ARCHITECT = "architect";
       String ADDRESS_1 = "address_1";
       String ADDRESS_2 = "address_2";
       String CITY = "city";
       String STATE = "state";
       String POSTAL_CODE = "postal_tcode";
       String COUNTRY = "country";
       String PHONE = "phone";
       String COMMENT = "comment";
   }

    public static class GolfCourse implements GolfCourseColumns {
        public static final Uri CONTENT_URI = GolfProvider.BASE_CONTENT_URI.buildUpon().appendPath(GolfProvider.PATH_COURSE).build();

        public static final String DEFAULT_SORT  = FACILITY_NAME + " ASC";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.coursecritic." + GolfProvider.PATH_COURSE;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.coursecritic." + GolfProvider.PATH_COURSE;

        //for single item
        public static Uri createUri(long id) {
            // Appends the id as the last segment; for example, 42 gives .../course/42.
            return ContentUris.appendId(CONTENT_URI.buildUpon(), id).build();
        }

        //for ranking course list
        public static Uri createUri(String listName, long id) {
            // appendPath encodes the list name, so a name with spaces such as Best in State stays
            // one segment. The result, .../course/Best%20in%20State/42, matches the provider's
            // course-item pattern, which reads the list from the second segment and the id from
            // the last.
            Uri uriType = CONTENT_URI.buildUpon().appendPath(listName).build();
            return ContentUris.appendId(uriType.buildUpon(), id).build();
        }

        //for ranking list
        public static Uri createUri(String listName) {
            // Matches the provider's course-list pattern, which returns the courses ranked in that
            // list, joined with their ranking rows.
            return CONTENT_URI.buildUpon().appendPath(listName).build();
        }
    }

    public interface Ranking extends RankingColumns {
        Uri CONTENT_URI = GolfProvider.BASE_CONTENT_URI.buildUpon().appendPath(GolfProvider.PATH_RANKING).build();

        /**
         * Smallest rank number first, so rank 1 leads.
         */
        String DEFAULT_SORT = RankingColumns.RANK + " ASC";
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.coursecritic." + GolfProvider.PATH_RANKING;

        /**
         * These are values stored in the list_name column. The provider compares a course URI's
         * list segment to them exactly, so spelling, case and spaces must agree.
         */
        String LIST_100_GREATEST = "100 Greatest";
        String LIST_100_GREATEST_PUBLIC = "100 Greatest Public";
        String LIST_BEST_IN_STATE = "Best in State";
        String LIST_FAVORITES = "My Favorites";
        String LIST_PEGBOARD = "My Pegboard";
        String LIST_MY_RATINGS = "My Ratings";
        String LIST_WISH_LIST = "My Wish List";
        String LIST_SEARCH_RESULTS = "Search Results";
    }

    interface RankingColumns extends BaseColumns {
        String RANKING_ID = "ranking_id";
        String LIST_NAME = "list_name";
        String YEAR = "year";
        String RANK = "rank";
        String POINTS = "points";
        String COURSE_ID = "fk_course_id";
        String COURSE_NAME = "course_name";
    }

    interface SocialItemColumns extends BaseColumns {
        /**
         * The source item id is stored as text and is unique only together with acct_name, so the
         * same id under two accounts gives two rows.
         */
        String ITEM_ID = "id";
        String ACCT_NAME = "acct_name";
        String FROM = "from_user";
        String TEXT = "body_text";
        String DESC = "desc";
        String DATE = "date";
        String IMAGE_URL = "image_url";
        String FEED_TYPE = "feed_type";
    }

    public static class SocialItem implements SocialItemColumns {
        public static final Uri CONTENT_URI = GolfProvider.BASE_CONTENT_URI.buildUpon().appendPath("social").build();
        /**
         * Sorts on the integer date column, highest value first.
         */
        public static final String DEFAULT_SORT  = DATE + " DESC";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.coursecritic.social_item";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.coursecritic.social_item";
    }

    interface SocialFeedColumns extends BaseColumns {
        String FEED_TYPE = "feed_type";
        String ACCT_NAME = "acct_name";
    }

    public static class SocialFeed implements SocialFeedColumns {
        /**
         * These values are written to the feed_type column of both social tables.
         */
        public static final int TYPE_FACEBOOK = 1;
        public static final int TYPE_TWITTER  = 2;

        /** name of account to follow */
        public String accountName;

        /** FACEBOOK|TWITTER */
        public int feedType;

        public SocialFeed(String accountName, int feedType) {
            this.accountName = accountName;
            this.feedType = feedType;
        }
    }

    /**
     * Columns of the queue table; it has no unique key, so the same url and post may be stored
     * more than once.
     */
    public interface PendingRequestColumns extends BaseColumns {
        String URL = "url";
        String POST = "post";
    }
}
