package com.velteza.coursecritic.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Variation on the core {@link AsyncQueryHandler} that will automatically re-query when a changed event is detected.
 * You can indicate a query should auto-update by calling startAutoQuery(...) instead of the base startQuery(...).
 * 
 * This handler makes some assumptions on the automated queryies. It acts as the main query listener and maintains
 * a reference to the provided listener. When the {@link onQueryComplete(int, Object, Cursor)} method fires, the
 * cursor provided here will be closed when no listener is available. If the provided cookie is an instance of the
 * locally necessary {@link Query} class, an observer is registered on the cursor to re-run the query on change.
 * =============================================================================
 */
public class AutoAsyncQueryHandler extends AsyncQueryHandler {
	
	/**
	 * A weak reference keeps this handler from holding the listener alive; once it is collected,
	 * results are closed and not delivered.
	 */
	private WeakReference<AsyncQueryListener> mListener;

	/**
	 * Our simple constructor.
	 */
	public AutoAsyncQueryHandler(ContentResolver cr, AsyncQueryListener listener) {
		super(cr);
		setQueryListener(listener);
	}
	
	/**
	 * Method to set the query listener.
	 */
	public void setQueryListener(AsyncQueryListener listener) {
		mListener = new WeakReference<AsyncQueryListener>(listener);
	}
	
	/**
	 * Method to clear the query listener.
	 */
	public void clearQueryListener() {
		// With no listener, every completed query's cursor is closed.
		mListener = null;
	}
	
	public void startQuery(boolean autoQuery, int queryToken, Object cookie, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String orderBy) {
		
		// For auto queries, the caller's cookie is replaced by a Query with the arguments, and the
		// listener receives that Query as its cookie.
		if (autoQuery) {
			Query query = new Query();
			query.token = queryToken;
			query.uri   = uri;
			query.projection = projection;
			query.selection  = selection;
			query.selectionArgs = selectionArgs;
			query.orderBy = orderBy;
			cookie = query;
		}
		
		super.startQuery(queryToken, cookie, uri, projection, selection, selectionArgs, orderBy);
	}
	
	public void startQuery(Uri uri) {
		startQuery(uri, null);
	}
	
	public void startQuery(Uri uri, String[] projection) {
		// Overloads without a token use -1.
		startQuery(false, -1, null, uri, projection, null, null, null);
	}
	
	public void startQuery(int token, Uri uri, String[] projection) {
		startQuery(false, token, null, uri, projection, null, null, null);
	}
	
	public void startQuery(Uri uri, String[] projection, String sortOrder) {
		startQuery(false, -1, null, uri, projection, null, null, sortOrder);
	}
	
	public void startQuery(int token, Uri uri, String[] projection, String sortOrder) {
		startQuery(false, token, null, uri, projection, null, null, sortOrder);
	}
	
	public void startQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		startQuery(false, -1, null, uri, projection, selection, selectionArgs, orderBy);
	}

	public void startAutoQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		startQuery(true, -1, null, uri, projection, selection, selectionArgs, orderBy);
	}
	
	public void startAutoQuery(int token, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		startQuery(true, token, null, uri, projection, selection, selectionArgs, orderBy);
	}
	
	public void startAutoQuery(Uri uri) {
		startQuery(true, -1, null, uri, null, null, null, null);
	}
	
	public void startAutoQuery(Uri uri, String sortOrder) {
		startQuery(true, -1, null, uri, null, null, null, sortOrder);
	}

	public void startUpdate(Uri uri, ContentValues values) {
		startUpdate(-1, null, uri, values, null, null);
	}
	
	public void startInsert(Uri uri, ContentValues values) {
		startInsert(-1, null, uri, values);
	}
	
	public void startDelete(Uri uri) {
		startDelete(-1, null, uri, null, null);
	}
	
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		final AsyncQueryListener listener = mListener == null ? null : mListener.get();

		// A null cursor is neither delivered nor observed.
		if (cursor != null) {
			if (listener != null) {
				listener.onQueryComplete(token, cookie, cursor);
				// and if our cookie is a query object, automatically register an observer
				if (cookie != null && cookie instanceof Query) {
					Query q = (Query) cookie;
					cursor.registerContentObserver(new QueryObserver(q));
				}
			} else {
				// Nobody will receive this cursor, so it is closed here to release it.
				cursor.close();
			}
		}
	}
	
	/**
	 * Pass-through interface used for passing query callbacks to any registered listener.  Useful for avoiding memory
	 * leaks with registered {@link AsyncQueryListener} and leaving them with {@link WeakReference}'s here. 
	 */
	public interface AsyncQueryListener {
		
        /**
         * Called when an asynchronous query is completed.
         *
         * @param token the token to identify the query, passed in from
         *         {@link AsyncQueryHandler#startQuery}.
         * @param cookie the cookie object that's passed in from
         *         {@link AsyncQueryHandler#startQuery}.
         * @param cursor The cursor holding the results from the query.
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor);

	}

	private class Query {
		int token;
		Uri uri;
		String[] projection;
		String selection;
		String[] selectionArgs;
		String orderBy;
	}
	
	private class QueryObserver extends ContentObserver {
		
		protected Query mQuery;
		
		public QueryObserver(Query query) {
			// new Handler() binds to the looper of the thread that finished the query, and change
			// callbacks arrive on that thread.
			super(new Handler());
			mQuery = query;
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			// Changes made through this same observer also trigger a requery.
			return true;
		}
		
		/**
		 * The requery passes the same Query as cookie, so its result gets a new observer and the
		 * query keeps refreshing on every change.
		 */
		@Override
		public void onChange(boolean selfChange) {
			// requery
			startQuery(mQuery.token, mQuery, mQuery.uri, mQuery.projection, mQuery.selection, mQuery.selectionArgs,
					mQuery.orderBy);
		}
		
	}
}
