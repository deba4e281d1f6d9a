/*
 * Keeps one row per order in the SQLite table history of purchase.db, with the product, state
 * ordinal, time and payload. It counts rows either by product and state or by payload.
 */
package jp.valdefen.inappbilling;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.valdefen.inappbilling.Consts.PurchaseState;

/**
 * The orders the market has reported, one row each, keyed by order id.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final String TABLE = "history";
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        // The database is opened writable at construction and stays open until close. Version 1
        // creates the table, and onUpgrade does nothing.
        mDb = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (orderId TEXT PRIMARY KEY, productId TEXT,"
                        + " state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public void close() {
        mDb.close();
    }

    /**
     * Stores the order, replacing an earlier row of the same order, and returns how many orders
     * of the product are now purchased.
     */
    public int updatePurchase(String orderId, String productId, PurchaseState state,
            long purchaseTime, String developerPayload) {
        // orderId is the primary key, so a repeated report of an order replaces its row instead of
        // adding one.
        mDb.execSQL("INSERT OR REPLACE INTO " + TABLE + " VALUES (?, ?, ?, ?, ?)", new Object[] {
                orderId, productId, state.ordinal(), purchaseTime, developerPayload });
        // Counts only PURCHASED rows. With orders 1 and 2 for coin5 purchased the result is 2;
        // after order 1 comes again as REFUNDED it is 1.
        return (int) DatabaseUtils.queryNumEntries(mDb, TABLE, "productId = ? AND state = ?",
                new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) });
    }

    public int queryPurchasedItemsByDeveloperPayload(String developerPayload) {
        // Counts every row with this payload, whatever its product or state.
        return (int) DatabaseUtils.queryNumEntries(mDb, TABLE, "developerPayload = ?",
                new String[] { developerPayload });
    }
}
