package com.velteza.coursecritic.social;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velteza.coursecritic.util.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last fetched items for one account: fetchSocialItems fills the list and
 * storeSocialItems replaces that account's stored rows with it.
 */
public abstract class SocialHandler {
	private List<ContentValues> mSocialValues = new ArrayList<ContentValues>();
	private String mAcctName;
	
	public SocialHandler(String acctName) {
		mAcctName = acctName;
	}
	
	// store the social items fetched to the provided DB
	public void storeSocialItems(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// Delete and inserts share one transaction; an SQLiteException skips
			// setTransactionSuccessful, so the old rows stay. An empty list still clears the
			// account.
			db.delete("social_item", "acct_name=?", new String[] { mAcctName });

			for (ContentValues v : mSocialValues)
				db.insert("social_item", null, v);
			
			db.setTransactionSuccessful();
		} catch (SQLiteException se) {
			Log.e("CourseCritic", "Error on SocialHandler.storeSocialItems", se);
		} finally {
			db.endTransaction();
		}
	}
	
	public HttpRequest fetchSocialItems() {
		return buildNetworkRequest(mSocialValues, mAcctName);
	}
	
	// Implemented by subclasses to extend functionality- to grab
	// social media data and construct the submit-able "ContentValues"
	protected abstract HttpRequest buildNetworkRequest(List<ContentValues> socialItems, String acctName);
}
