package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's SMS store and contacts: one SQLite database in memory, registered for
 * the authorities sms, mms-sms and com.android.contacts. Contacts' phone numbers are the table
 * phone; the SMS store, and its conversations under mms-sms, the table sms.
 */
public class PhoneProvider extends ContentProvider
{
    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, type INTEGER)");
        // contact_id, data1 (the number) and display_name, as ContactsContract names them
        db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, display_name TEXT)");
        return true;
    }

    private static String table(Uri uri)
    {
        // Only the authority picks the table; paths such as inbox or a thread id are ignored,
        // which the platform's providers honour.
        return ContactsContract.AUTHORITY.equals(uri.getAuthority()) ? "phone" : "sms";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri)
    {
        // Null for every URI, where the platform's providers return MIME types.
        return null;
    }
}
