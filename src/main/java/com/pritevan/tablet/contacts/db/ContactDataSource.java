/*
 * Reads and writes rows of the contacts table through a ContactSQLiteOpenHelper. A caller must
 * call openForReading or openForWriting before any query, insert, delete or transaction call,
 * because those use the database field that the open methods set. Rows are matched by the cleaned
 * phone number. Reads map each row through the columns array, whose positions cursorToContact
 * relies on.
 */
package com.pritevan.tablet.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.model.Contact;

public class ContactDataSource {

    // Database fields
    private SQLiteDatabase database;
    private ContactSQLiteOpenHelper dbHelper;
    /**
     * Positions matter: 0 is the id, 1 the number, 2 the clean number, 3 the name, 4 the photo and
     * 5 the type. cursorToContact reads by index, so this order must stay in step with it.
     */
    private String[] columns = { ContactTableColumns.CONTACTID.toString(),
            ContactTableColumns.PHONENUMBER.toString(),
            ContactTableColumns.PHONENUMBERCLEAN.toString(),
            ContactTableColumns.CONTACTNAME.toString(),
            ContactTableColumns.PHOTOURL.toString(),
            ContactTableColumns.PHONENUMTYPE.toString()

     };

    public ContactDataSource(Context context) {
        dbHelper = new ContactSQLiteOpenHelper(context);
    }

    public void openForReading() {
        database = dbHelper.getReadableDatabase();
    }

    public void openForWriting() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * On any exception it logs and returns the Contact with only the fields set before the
     * failure.
     */
    private Contact cursorToContact(Cursor cursor) {

        Contact contact = new Contact();

        try {
            contact.setContactId(cursor.getString(0));
            contact.setContactPhoneNumber(cursor.getString(1));
            contact.setContactPhoneNumberClean(cursor.getString(2));
            contact.setDisplayName(cursor.getString(3));

            contact.setType(cursor.getString(5));

            cursor.getType(4);


            // The photo is kept as a base64 string in the PHOTOURL column.
            contact.setPhotoBase64String(cursor.getString(4));
        } catch (Exception e) {
            Log.e(ContactDataSource.class.getSimpleName(),
                    "cursorToContact - error: " + e.getMessage());
        }

        return contact;
    }

    /**
     * The contact id is not written, so CONTACTID stays NULL. The table has no uniqueness
     * constraint, so inserting the same number twice gives two rows.
     */
    public void createContact(Contact _contact) {

        ContentValues values = new ContentValues();

        // get each attribute
        values.put(ContactTableColumns.CONTACTNAME.toString(), _contact.getDisplayName());
        values.put(ContactTableColumns.PHONENUMBER.toString(), _contact.getContactPhoneNumber());

        values.put(ContactTableColumns.PHONENUMTYPE.toString(), _contact.getType());

        values.put(ContactTableColumns.PHONENUMBERCLEAN.toString(), _contact.getContactPhoneNumberClean());

        values.put(ContactTableColumns.PHOTOURL.toString(), _contact.getPhotoBase64String());

        database.insert(ContactSQLiteOpenHelper.TABLE_NAME, null, values);

    }

    /**
     * Removes every row whose clean number matches. It returns true even when no row matched,
     * since the delete count is ignored, and false only when the delete throws.
     */
    public boolean deleteContact(Contact _contact) {

        try {
            database.delete(ContactSQLiteOpenHelper.TABLE_NAME,
                    ContactTableColumns.PHONENUMBERCLEAN.toString() + "=?",
                    new String[] { _contact.getContactPhoneNumberClean() });
        } catch (Exception e) {
            Log.e(ContactDataSource.class.getSimpleName(),
                    "deleteContact - error: " + e.getMessage());

            return false;
        }

        return true;
    }

    public boolean truncateContactTable() {
        try {
            // A null where clause deletes all rows.
            database.delete(ContactSQLiteOpenHelper.TABLE_NAME, null, null);

        } catch (Exception e) {
            Log.e(ContactDataSource.class.getSimpleName(),
                    "truncateContactTable - error: " + e.getMessage());

            return false;
        }

        return true;
    }

    /**
     * Returns the first matching row, or an empty Contact when nothing matches, so a miss is not
     * null. If the number has duplicate rows, which one comes first is left to SQLite.
     */
    public Contact getContact(String phNoClean) {

        Contact contact = null;
        Cursor cursor = database.query(ContactSQLiteOpenHelper.TABLE_NAME, columns,
                ContactTableColumns.PHONENUMBERCLEAN.toString() + "=?",
                new String[] { phNoClean }, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                contact = cursorToContact(cursor);
            } else // no record in cursor (no rows returned)
            {
                contact = new Contact();
            }
        } finally {
            // Closing in finally releases the cursor even when mapping throws.
            cursor.close();
        }

        return contact;
    }

}
