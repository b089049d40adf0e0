/*
 * Holds one shared writable SQLite connection behind a singleton with a use counter, and provides
 * static helpers that read and write the "log" and "crm" tables. initializeInstance must run once
 * before any getInstance call. Each helper gets the connection with openDatabase and hands it back
 * with closeDatabase in a finally block, so the connection closes only when the last user releases
 * it. The readers return ids, formatted strings, single rows or a text dump. The log writers
 * insert, update or delete rows, and the insert and update helpers then send an
 * "aa.refresh.list.broadcast" intent so listening screens can reload.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBManager
{
    private static final String TAG = "DBManager";

    /**
     * Set by the first initializeInstance call and never cleared afterwards.
     */
    private static DBManager instance;
    /**
     * Static helper kept from the first initializeInstance call; helpers passed in later calls are
     * ignored.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Counts openDatabase calls not yet matched by closeDatabase; both methods synchronize on the
     * instance, so it changes under one lock.
     */
    private int mOpenCounter;

    /**
     * Only the first call has any effect, and a later call with a different helper leaves the
     * original in place.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper)
    {
        if (instance == null)
        {
            instance = new DBManager();
            mDatabaseHelper = helper;
        }
    }

    /**
     * Throws IllegalStateException until initializeInstance has run, so every static helper below
     * depends on that setup.
     */
    public static synchronized DBManager getInstance()
    {
        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        mOpenCounter++;
        // The count reaching 1 means the connection was closed after its last user, so a fresh one
        // is fetched. The null check covers the first use. Example: two nested opens take the
        // count 0→1→2, and both return the same object.
        if(mOpenCounter == 1 || mDatabase == null)
        {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase()
    {
        // Closes only when the count drops to 0. Example: after two opens and one close the count
        // is 1, and the connection stays open for the other user.
        mOpenCounter--;
        if(mOpenCounter == 0 && mDatabase != null) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * Returns the _id values from log, limited to rows with logged = 1 when only_logged is true.
     * It returns null for a null cursor, an empty result or any exception, never an empty array.
     */
    public static int[] getLoggedIdArray( boolean only_logged )
    {
        try
        {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            String sqlQuery  =
                    only_logged ? "select _id from log" + " where logged = 1"
                                : "select _id from log";
            Cursor cursor = db.rawQuery (String.format(sqlQuery), null);

            if( cursor == null ){
                Log.e(TAG, "getLoggedIdArray cursor error 2");
                return null;
            }
            // Sized from the row count, so index i cannot run past the end while walking the
            // cursor.
            int[] value = new int[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;

            if( cursor.moveToFirst() )
            {
                do
                {
                    value[i] = cursor.getInt( 0 );
                    i += 1;
                }
                while (cursor.moveToNext());
            }
            else {
                Log.e(TAG, "getLoggedIdArray cursor error ");
                cursor.close();
                return null;
            }
            cursor.close();
            return value;
        }
        catch (Exception e)
        {
            Log.e(TAG, "getLoggedIdArray E: " + e.getMessage() );
            return  null;
        }
        finally
        {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Joins log to crm on crm_id and builds one display line per row as "name nameConn lead -
     * flag". Example: name "Acme", nameConn "Main", is_lead 1 gives "Acme Main lead - true". There
     * is no catch here, so SQL errors reach the caller after the finally releases the connection.
     */
    public static String[] getLoggedArray( boolean only_logged )
    {
        try
        {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            String sqlQuery  =
                    only_logged ? "select nameConn, name, is_lead from log l, crm c where l.crm_id=c._id"
                                  + " and logged = 1"
                                : "select nameConn, name, is_lead from log l, crm c where l.crm_id=c._id";
            // Sorts by the second selected column (name), then by the first (nameConn).
            sqlQuery += " order by 2,1";

            Cursor cursor = db.rawQuery(String.format(sqlQuery), null);

            if (cursor != null)
            {
                String value[] = new String[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // is_lead counts as a lead only when it is exactly 1; any other value
                        // prints false.
                        boolean isLead =  cursor.getInt( 2 ) == 1;
                        value[i] = String.format("%s %s lead - %s", cursor.getString(1), cursor.getString(0), isLead);
                        i += 1;
                    }
                    while (cursor.moveToNext());
                }
                else
                {
                    Log.e(TAG, "getLoggedIdArray cursor error ");
                    cursor.close();
                    return null;
                }
                cursor.close();
                return value;
            }
            else
            {
                Log.e(TAG, "getLoggedIdArray cursor error 2");
                return null;
            }
        }
        finally
        {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Each entry is the crm tp and the log _id joined by "#". Example: tp "actcrm" and _id 7 give
     * "actcrm#7". Null is returned for no rows, and exceptions reach the caller.
     */
    public static String[] getLoggedTypeCRMAndIdArray( boolean only_logged )
    {
        try
        {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            String sqlQuery  =
                    only_logged ? "select c.tp,l._id from log l, crm c where l.crm_id=c._id" + " and logged = 1"
                                : "select c.tp,l._id from log l, crm c where l.crm_id=c._id";
            Cursor cursor = db.rawQuery (String.format(sqlQuery), null);

            if( cursor == null )
            {
                Log.e(TAG, "getLoggedTypeCRMArray cursor error 2");
                return null;
            }
            String value[] = new String[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;

            if( cursor.moveToFirst() )
            {
                do
                {
                    value[i] = String.format( "%s#%d" , cursor.getString( 0 ), cursor.getInt(1));
                    i += 1;
                }
                while (cursor.moveToNext());
            }
            else {
                Log.e(TAG, "getLoggedTypeCRMArray cursor error ");
                cursor.close();
                return null;
            }
            cursor.close();
            return value;
        }
        finally
        {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Reads the first row of sql and returns its first col columns as strings. It uses db_ when
     * one is given; otherwise it borrows the shared connection and releases it afterwards. It
     * returns null when sql is empty, when there are no rows, or when reading fails, for example
     * when col exceeds the column count.
     */
    public static String[] getSingleRow( SQLiteDatabase db_, String sql, int col )
    {
        // Records whether this call owns an open, so only that case is matched by closeDatabase in
        // the finally.
        boolean tmpDb = db_ == null;

        // The check runs before any open, so an empty query never touches the use counter.
        if( TextUtils.isEmpty( sql ))
            return null;

        SQLiteDatabase db = tmpDb? DBManager.getInstance().openDatabase(): db_;
        try
        {
            String[] result = null;

            Cursor cursor = db.rawQuery( sql, null);
            if( cursor != null )
            {
                if( cursor.moveToFirst() )
                {
                    result = new String[col];
                    for (int i=0; i<col; i++)
                        result[i] = cursor.getString( i );
                }
                cursor.close();
            }
            return result;
        }
        catch( Exception e )
        {
            Log.e( TAG, "getSingleRow E : " +e.getMessage());
        }
        finally
        {
            if( tmpDb ) DBManager.getInstance().closeDatabase();
        }

        return null;

    }

    /**
     * Deletes the log row with this _id. Failures are logged and swallowed, and the caller gets no
     * result.
     */
    public static void deleteFtomTableLog( int id_ )
    {
        Log.d(TAG, "deleteFtomTableLog; id = " + id_, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try
        {
            db.execSQL("delete from log where _id=" + id_ );
        }
        catch( Exception e )
        {
            Log.e(TAG, "deleteFtomTableLog;E " + e.getMessage());
        }
        finally
        {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the number of rows the update changed (0 when no row has this id), or -1 if an
     * exception occurs.
     */
    public static long changeNameConnTableLog(int id, String nameConn)
    {
        Log.d(TAG, "changeNameConnTableLog;  " + nameConn, 5);
        long res = -1;
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        ContentValues cv =  new ContentValues();

        try
        {
            cv.put("nameConn", nameConn );
            res = db.update("log", cv, "_id = " + id, null );

            Log.d(TAG, "changeNameConnTableLog;res = " + res, 5);

            // Sent even when no row changed. It is skipped only when update throws first.
            Intent broadcastIntent = new Intent("aa.refresh.list.broadcast");
            BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(broadcastIntent);
        }
        catch( Exception e )
        {
            Log.e(TAG, "changeNameConnTableLog; E: " + e.getMessage());
            res = -1;
        }
        finally
        {
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    /**
     * With insert true it adds a row and returns the new row id, ignoring id. Otherwise it updates
     * the row with this id and returns the number of rows changed. Any exception gives -1.
     */
    public static long changeTableLog(int id, int crm_id, String nameConn, String name, String urlCrm, String login, String psw, String key, String namefile, int isLead, int logged, String cfv, String pcfv, boolean insert)
    {
        Log.d(TAG, "changeTableLog; insert = " + insert, 5);
        long res = -1;
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        ContentValues cv =  new ContentValues();

        try
        {
            cv.put("nameConn", nameConn );
            // The parameter name is stored in column "key", key in "sec_key" and namefile in
            // "tmp2", so the column names differ from the parameter names.
            cv.put("key",      name     );
            cv.put("crm_id",   crm_id   );
            cv.put("url",      urlCrm   );
            cv.put("login",    login    );
            cv.put("psw",      psw      );
            cv.put("sec_key",  key      );
            cv.put("is_lead",  isLead   );
            cv.put("logged",   logged   );
            cv.put("tmp2",     namefile );
            cv.put("custom_field", cfv  );
            cv.put("pred_custom_value", pcfv);
            if( insert )
                res = db.insert("log", null, cv );
            else
                res = db.update("log", cv, "_id = " + id, null );

            Log.d(TAG, "changeTableLog;res = " + res, 5);

            Intent broadcastIntent = new Intent("aa.refresh.list.broadcast");
            BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(broadcastIntent);
        }
        catch( Exception e )
        {
            Log.e(TAG, "changeTableLog; E: " + e.getMessage());
            res = -1;
        }
        finally
        {
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    /**
     * Keeps only the crm row type named by the "actcrmtype" preference, and only when that
     * preference is "actpremcrm" or "actcrm"; other values log and return. Unlike the helpers
     * above, this is an instance method.
     */
    public void correctActCrm( Context context )
    {
        Log.d(TAG, "correctActCrm before " + DBManager.testDB("select * from crm"));
        String tp = Crm.getPrefsByKey( context, "actcrmtype" );
        if (!tp.equalsIgnoreCase("actpremcrm") && !tp.equalsIgnoreCase("actcrm")) {
            Log.e(TAG, "correctActCrm; s = " + tp);
            return;
        }

        // LIKE 'act%crm' matches both "actcrm" and "actpremcrm", and the <> keeps the active one.
        // Example: tp "actcrm" deletes the "actpremcrm" rows.
        String tp_delete = "delete from crm where tp like 'act%crm' and tp <>" +
                String.format(" '%s'", tp);
        try
        {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            db.execSQL(tp_delete);
        }finally
        {
            DBManager.getInstance().closeDatabase();
        }
        Log.d(TAG, "correctActCrm after " + DBManager.testDB("select * from crm"));
    }

    /**
     * Turns a query result into text. The first line lists the column names, each followed by ";",
     * and each row follows on its own line with its values separated by "; ". A query with no rows
     * gives an empty string, and a null connection or an exception gives null.
     */
    public static String testDB(String sql_) {

        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            if (db == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            Cursor cursor = db.rawQuery(sql_, null);
            if (cursor != null) {
                String header = "";
                String row = "";
                // The header is written only when at least one row exists.
                if (cursor.moveToFirst()) {
                    String[] fiels = cursor.getColumnNames();
                    for (String str : fiels)
                        header = header.concat(str + ";");
                    sb.append(header + "\n");
                    do {
                        row = "";
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String str = cursor.getString(i);
                            row = row.concat(str + "; ");
                        }
                        sb.append(row + "\n");
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                Log.d(TAG, "testDB Cursor is null");
            }
            DBManager.getInstance().closeDatabase();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "testDB E: " + e.getMessage(), 1);
        }
        return null;
    }

}
