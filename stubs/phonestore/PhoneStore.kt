// Stand-in for the phone's SMS and contacts stores, which Robolectric lacks. Register it once for
// each authority, "sms" and "com.android.contacts"; it keeps SMS rows (type 1 inbox, 2 sent) and
// contact phone rows in an in-memory database.
package phonestore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class PhoneStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)")
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)")
        return true
    }

    private fun table(uri: Uri) = if (uri.authority == "sms") "sms" else "phones"

    private fun box(uri: Uri) = mapOf("inbox" to "1", "sent" to "2")[uri.lastPathSegment]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            box(uri)?.let { type ->
                db.query(table(uri), projection, listOfNotNull(selection, "type = ?").joinToString(" AND "),
                        (selectionArgs ?: arrayOf()) + type, null, null, sortOrder)
            } ?: db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        box(uri)?.let { row.put("type", it) }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
            db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = db.delete(table(uri), selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
