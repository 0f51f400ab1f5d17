/*
 * Persists a most-recent-first list of up to five firms in a private SharedPreferences file, with
 * one set of indexed id, name and desc keys per slot plus a size key. add loads the stored list,
 * puts the new firm first and saves it back, so once more than five exist the oldest drops off;
 * duplicates are kept.
 */
package cz.caldetix.android.search.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class History {

	private static final String HISTORY_LIST = "history_list";
	private Context context;
	
	/**
	 * Limit history size.
	 */
	private static final int HISTORY_LENGTH = 5;

	public History(Context context) {
		this.context = context;
	}

	public void add(Firm firm) {
		// Load array with history, add current firm as the first one
		List<Firm> firms = loadArray();
		firms.add(0, firm);
		// Save it back
		saveArray(firms);
	}

	public List<Firm> loadArray() {
		SharedPreferences prefs = context.getSharedPreferences(HISTORY_LIST, Context.MODE_PRIVATE);
		int size = prefs.getInt(HISTORY_LIST + "_size", 0);
		List<Firm> list = new ArrayList<Firm>(size);
		// Entries with id 0 or an empty name, which are the defaults for absent keys, are skipped,
		// so the result can be shorter than size.
		for (int i = 0; i < Math.min(HISTORY_LENGTH, size); i++) {
			final long id = prefs.getLong(HISTORY_LIST + "_id_" + i, 0);
			final String name = prefs.getString(HISTORY_LIST + "_name_" + i, "");
			final String desc = prefs.getString(HISTORY_LIST + "_desc_" + i, "");
			if (id == 0 || name.isEmpty()) {
				continue;
			}
			Firm f = new Firm(id, name, desc);
			list.add(f);
		}
		return list;
	}

	public boolean saveArray(List<Firm> list) {
		SharedPreferences prefs = context.getSharedPreferences(HISTORY_LIST,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only the first five are written; slots past size keep their old keys, but loadArray
		// never reads them.
		int size = Math.min(HISTORY_LENGTH, list.size());
		editor.putInt(HISTORY_LIST + "_size", size);
		for (int i = 0; i < size; i++) {
			Firm firm = list.get(i);
			editor.putLong(HISTORY_LIST + "_id_" + i, firm.id);
			editor.putString(HISTORY_LIST + "_name_" + i, firm.name);
			// The address text is stored as the description when present; otherwise the firm's own
			// description is used.
			Field field = firm.findField(Field.ADDRESS);
			if (field != null) {
				editor.putString(HISTORY_LIST + "_desc_" + i, field.toString());
			} else {
				editor.putString(HISTORY_LIST + "_desc_" + i, firm.description);
			}
		}
		return editor.commit();
	}
}
