// Stand-in for the phone's SMS and contacts stores, which Robolectric lacks. Register it once for
// each authority, "sms" and "com.android.contacts"; the last path segment names the table (inbox,
// sent or phones) in an in-memory database.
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
        for (box in listOf("inbox", "sent")) db.execSQL("CREATE TABLE $box (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)")
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)")
        return true
    }

    private val Uri.table get() = lastPathSegment!!

    /**
     * No default order, though the platform's SMS store sorts newest first.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            db.query(uri.table, projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert(uri.table, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
            db.update(uri.table, values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = db.delete(uri.table, selection, selectionArgs)

    /**
     * Always null, unlike the platform's stores, which give each URI a MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
