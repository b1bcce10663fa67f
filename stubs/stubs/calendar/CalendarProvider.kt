// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks: it keeps calendars and events in an in-memory SQLite database and answers the queries
// that CalendarPlugin makes. Register it with Robolectric.setupContentProvider.
package stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class CalendarProvider : ContentProvider() {
    private companion object {
        const val CALENDARS = 1
        const val EVENTS = 2
        const val INSTANCES = 3
    }

    private lateinit var db: SQLiteDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "events", EVENTS)
        addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Column names are CalendarContract's.
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER)")
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, " +
                "dtstart INTEGER, dtend INTEGER, allDay INTEGER)"
        )
        // Events do not recur here, so each has one instance.
        db.execSQL(
            "CREATE VIEW Instances AS SELECT _id, _id AS event_id, calendar_id, title, description, " +
                "dtstart AS begin, dtend AS end, allDay FROM Events"
        )
        return true
    }

    /**
     * No calendar permission is checked here, unlike the device's provider, which requires
     * READ_CALENDAR to query.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = when (matcher.match(uri)) {
        CALENDARS -> db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder)
        INSTANCES -> {
            val (begin, end) = uri.pathSegments.takeLast(2)
            // An instance overlaps [begin, end] where it starts by end and ends at begin or later.
            val window = "begin <= ? AND end >= ?"
            db.query(
                "Instances", projection, if (selection == null) window else "$window AND ($selection)",
                arrayOf(end, begin) + (selectionArgs ?: emptyArray()), null, null, sortOrder ?: "begin"
            )
        }
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /**
     * Any values are inserted as given; the device's provider rejects an event without dtstart, a
     * time zone or a calendar id.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (matcher.match(uri)) {
            CALENDARS -> "Calendars"
            EVENTS -> "Events"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values))
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Update and delete always throw here, while the device's provider changes or removes the
     * matched rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("delete")
}
