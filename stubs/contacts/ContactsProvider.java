/*
 * Stand-in for the phone's contacts provider ("com.android.contacts"), which is the device's own and
 * not here. It keeps each inserted row with its values, numbered in its table (raw_contacts, data),
 * and returns the row's content URI; it answers nothing else. The runs that need it register it under
 * ContactsContract.AUTHORITY.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {
	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

	/** The rows inserted into a table, the first with id 1 */
	public List<ContentValues> rows(String table) {
		return tables.containsKey(table) ? tables.get(table) : new ArrayList<ContentValues>();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (!tables.containsKey(table)) {
			tables.put(table, new ArrayList<ContentValues>());
		}
		tables.get(table).add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, tables.get(table).size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Always null; the device's provider returns a cursor over matching rows.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Touches no row and returns 0, as delete does; the device's provider returns the count
	 * changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
