/*
 * Exposes one SQLite table through a content provider, and only for the collection URI "card".
 * Every method matches the URI first and throws IllegalArgumentException for anything else,
 * including "card/#" and both group patterns. The shared static dbHelper is set in onCreate, so
 * every other method depends on onCreate having run first. Each write notifies observers of the
 * URI it touched. Query cursors register for notifications on their URI, so those writes tell
 * cursor holders to reload.
 */
package com.dalmetia.ricedonate.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class AppProvider extends ContentProvider {
    
    /**
     * Static, so it is shared by every instance of this provider; it is assigned only in onCreate
     * and is null before that.
     */
    private static DatabaseHelper dbHelper;
    
    /**
     * The single table behind every operation; the matched URI only decides whether a call is
     * allowed, never which table is used.
     */
    private static final String RICE_DALT_TABLE_NAME = "rice_self";
    
    /**
     * The match codes for CARD_ID, GROUP and GROUP_ID are registered below, but each method
     * accepts only CARD and sends the others to its throwing default branch.
     */
    private static final int CARD = 1;
    private static final int CARD_ID = 2;
    private static final int GROUP = 3;
    private static final int GROUP_ID = 4;
    private static final UriMatcher uriMatcher;
    static {
        Uri.parse("content://com.ricedonate.provider/card");
        Uri.parse("content://com.ricedonate.provider/message");
        Uri.parse("content://com.ricedonate.provider/cardqueue");
        Uri.parse("content://com.ricedonate.provider/virtual_card_status");
        Uri.parse("content://com.ricedonate.provider/aes_card");
        Uri.parse("content://com.ricedonate.provider/group");
        // With NO_MATCH as the root code, unregistered paths match as -1 and fall to the default
        // branches.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.ricedonate.provider", "card", CARD);
        uriMatcher.addURI("com.ricedonate.provider", "card/#", CARD_ID);
        uriMatcher.addURI("com.ricedonate.provider", "group", GROUP);
        uriMatcher.addURI("com.ricedonate.provider", "group/#", GROUP_ID);
        
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] uValues) {
        int count = 0;
        
        // Only the bare collection is allowed, so a URI such as "card/5" throws before any
        // database work.
        switch (uriMatcher.match(uri)) {
        case CARD:

            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Running every insert in one transaction commits them together; if an exception escapes
        // an insert, setTransactionSuccessful is skipped and endTransaction rolls the batch back.
        db.beginTransaction();
        try {
            int size = uValues.length;
            for ( int i = 0; i < size; i++ ) {
                db.insert(RICE_DALT_TABLE_NAME, null, uValues[i]);
                // Counts each attempted row, so three ContentValues give a count of 3.
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Observers are told once for the whole batch on the collection URI, not once per row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case CARD:

            break;
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        switch (uriMatcher.match(uri)) {
        case CARD:
            // With a null selection, SQLiteDatabase.delete removes every row and returns how many
            // went.
            count = db.delete(RICE_DALT_TABLE_NAME, selection, selectionArgs);

            getContext().getContentResolver().notifyChange(uri, null);
            break;
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues uValues) {
        switch (uriMatcher.match(uri)) {
        case CARD:
  
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        ContentValues values;
        
        if (uValues != null) {
            // Works on a copy, so the caller's ContentValues is left unchanged; a null argument
            // becomes an empty set.
            values = new ContentValues(uValues);
        } else {
            values = new ContentValues();
        }
        
        // Insert into database
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = 0;
        String nullColumnHack = null;
        rowId = db.insert(RICE_DALT_TABLE_NAME, nullColumnHack, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success, and any other result ends in the SQLException below.
        if (rowId > 0) {
            // Appends the new id to the request URI; for example, row 7 gives ".../card/7", and
            // observers of that row URI are notified.
            Uri insertRiceDataUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(insertRiceDataUri, null);
            return insertRiceDataUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }


    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        // Opens the database as the provider starts, so it is already open when the first call
        // arrives.
        dbHelper.getReadableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        
        Cursor c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        String orderBy;
        // An empty sort order becomes null, which leaves row order to SQLite's default.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = null;
        } else {
            orderBy = sortOrder;
        }
        
        switch (uriMatcher.match(uri)) {
        case CARD:
            qb.setTables(RICE_DALT_TABLE_NAME);
            c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
                    null, null, orderBy);
            // Registering the request URI lets the notifyChange calls in insert, update and delete
            // tell this cursor's holders to requery.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case CARD:

            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
        case CARD:
            // The returned count is the number of rows the update changed; observers of the
            // collection URI are then notified.
            count = db.update(RICE_DALT_TABLE_NAME, values, selection, selectionArgs);
            
            getContext().getContentResolver().notifyChange(uri, null);
            
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return count;
    }
    
}
