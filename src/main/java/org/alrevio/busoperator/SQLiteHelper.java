package org.alrevio.busoperator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

/**
 * Holds one app-wide static database handle for a private database file and makes sure the
 * taxi_payment table exists on each connect.
 */
public class SQLiteHelper {
    public static SQLiteDatabase theDB = null;
    public static String DB_FILENAME = "busoperator.db";
    public static String CREATE_PAYMENT_HISTORY = "CREATE TABLE IF NOT EXISTS taxi_payment(id INTEGER PRIMARY KEY AUTOINCREMENT, taxi_regno VARCHAR, paytime REAL, source VARCHAR, destination VARCHAR, amount REAL, remark VARCHAR, referancenumber VARCHAR, uploadsuccess INT)";

    /**
     * Returns 1 when the database is open and the table exists, or 0 after showing the error in a
     * toast.
     */
    public static int DB_Connect(Context ctx) {

        try {
            // Opens the file only when there is no handle or it was closed, so repeated calls
            // reuse the same handle.
            if (theDB == null || !theDB.isOpen())
                theDB = ctx.openOrCreateDatabase(DB_FILENAME, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets this run on every call without error once the table exists.
            theDB.execSQL(CREATE_PAYMENT_HISTORY);
            return 1;
        } catch (Exception e) {
            Toast.makeText(ctx, "Prepare Database Failed: \n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return 0;
    }
}
