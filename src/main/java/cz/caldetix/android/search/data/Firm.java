/*
 * Holds a firm's id, display name, optional description and its fields, and turns the firm into a
 * batch of contacts-provider inserts. addField drops equal fields and re-sorts by Field's natural
 * order after every insert, so getFields, findField and getAsContact all see that order.
 * getAsContact emits the raw contact insert first, and every data row refers back to it by batch
 * index 0, so the operations must be applied together and in list order.
 */
package cz.caldetix.android.search.data;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Firm {
	public final long id;
	public final String name;
	public final String description;

	/** Fields ordered by type */
	private final List<Field> fields = new ArrayList<Field>();

	public Firm(long id, String name) {
		this(id, name, null);
	}

	public Firm(long id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public void addField(Field field) {
		// the same field object may be added again while its parts are parsed
		if (!fields.contains(field)) {
			fields.add(field);
			Collections.sort(fields);
		}
	}

	public List<Field> getFields() {
		// The live list goes out, so anything added or reordered through it skips the dedup and
		// sorting done by addField.
		return fields;
	}

	public Field findField(int type) {
		// Returns the first field of the type in sorted order, or null when there is none; with
		// two phones only one of them is found.
		for (Field field : fields) {
			if (field.type == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Operations inserting the firm as a new contact. The raw contact insert comes first, the data
	 * rows refer to it.
	 */
	public ArrayList<ContentProviderOperation> getAsContact() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Must stay at index 0, because newData makes every data row take its raw contact id from
		// the result of this operation.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		ops.add(newData(StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name)
				.build());
		// Rows come out in field order, and field types without a case below add no row.
		for (Field field : fields) {
			switch (field.type) {
			case Field.PHONE:
			case Field.FAX:
				ops.add(newData(Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, field.toString().trim())
						.withValue(Phone.TYPE, field.type == Field.FAX ? Phone.TYPE_FAX_WORK : Phone.TYPE_WORK)
						.build());
				break;
			case Field.E_MAIL:
				ops.add(newData(Email.CONTENT_ITEM_TYPE)
						.withValue(Email.ADDRESS, field.toString().trim())
						.withValue(Email.TYPE, Email.TYPE_WORK)
						.build());
				break;
			case Field.WEB:
				ops.add(newData(Website.CONTENT_ITEM_TYPE)
						.withValue(Website.URL, field.toString().trim())
						.withValue(Website.TYPE, Website.TYPE_WORK)
						.build());
				break;
			case Field.ADDRESS:
				// The address is stored untrimmed, and it is skipped when its text is null.
				if (field.toString() != null) {
					ops.add(newData(StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(StructuredPostal.FORMATTED_ADDRESS, field.toString())
							.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
							.build());
				}
				break;
			}
		}
		return ops;
	}

	private static ContentProviderOperation.Builder newData(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
