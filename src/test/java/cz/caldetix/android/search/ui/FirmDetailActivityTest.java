/*
 * Drives FirmDetailActivity end to end against the catalogue server. It covers the rows listed,
 * their view types, what tapping them starts, the error path for an unknown id, and saving to
 * contacts with and without a contacts provider. openDetail holds the background load until the
 * activity is set up, then waits on the main looper for the list adapter or for the activity to
 * finish. tap fires a row click and hands back the intent that the click started.
 */
package cz.caldetix.android.search.ui;

import static cz.caldetix.android.search.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import contacts.ContactsProvider;
import cz.caldetix.android.search.R;
import cz.caldetix.android.search.TestSupport;
import cz.caldetix.android.search.data.History;
import cz.caldetix.android.search.ui.activities.FirmDetailActivity;
import cz.caldetix.android.search.ui.fragments.FirmDetailFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmDetailActivityTest {

	@Before
	public void startCatalog() throws Exception {
		TestSupport.startCatalog();
	}

	/** Opens the detail as a result row does and waits until the firm is loaded */
	static ListFragment openDetail(long id, String name) throws Exception {
		Intent intent = new Intent().putExtra(FirmDetailFragment.ARG_FIRM_ID, id)
				.putExtra(FirmDetailFragment.ARG_FIRM_NAME, name);
		// on a device the firm can't arrive before the screen is up: hold the load until then
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask queued during setup lands in held instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		FirmDetailActivity activity = Robolectric.buildActivity(FirmDetailActivity.class, intent).setup().get();
		// The override is cleared before the held tasks run, so only the load queued during setup
		// is held back.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// Either outcome ends the wait: an adapter once the firm is shown, or a finishing activity
		// when the load fails.
		waitFor(() -> fragment.getListAdapter() != null || activity.isFinishing());
		return fragment;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** What a tap on the row starts, or null */
	private static Intent tap(ListFragment fragment, int position) {
		// A null view is enough for the click listener. getNextStartedActivity takes the next
		// started intent off the queue, so each tap sees only its own.
		fragment.getListView().performItemClick(null, position, position);
		return shadowOf(fragment.getActivity()).getNextStartedActivity();
	}

	@Test
	public void detailListsTheFirmsFields() throws Exception {
		ListFragment fragment = openDetail(101, "Stavby Novák s.r.o.");
		FirmDetailActivity activity = (FirmDetailActivity) fragment.getActivity();
		ListAdapter adapter = fragment.getListAdapter();
		ListView list = fragment.getListView();
		assertEquals("Stavby Novák s.r.o.", activity.getSupportActionBar().getTitle());
		// Ten rows: the logo row first, then one row per field in field order.
		assertEquals(10, adapter.getCount());

		ImageView logo = (ImageView) adapter.getView(0, null, list).findViewById(R.id.logo);
		assertEquals("+420 222 111 001", text(adapter.getView(1, null, list), R.id.text2));
		assertEquals("+420 603 111 002", text(adapter.getView(2, null, list), R.id.text2));
		assertEquals("info@stavby-novak.example", text(adapter.getView(3, null, list), R.id.text2));
		assertEquals("+420 222 111 009", text(adapter.getView(4, null, list), R.id.text2));
		assertEquals("www.stavby-novak.example", text(adapter.getView(5, null, list), R.id.text2));
		View address = adapter.getView(6, null, list);
		assertEquals("Na Příkopě 1, Praha 1", text(address, R.id.text2));
		assertEquals("Hlavní město Praha", text(address, R.id.text3));
		assertEquals("Praha 1", text(address, R.id.text4));
		assertEquals("12345678", text(adapter.getView(7, null, list), R.id.text2));
		assertEquals("CZ12345678", text(adapter.getView(8, null, list), R.id.text2));
		assertEquals("Stavební práce", text(adapter.getView(9, null, list), R.id.text2));
		// The logo arrives later than the fields, so it is awaited separately.
		waitFor(() -> logo.getDrawable() != null);

		// Opening the detail put the firm at the head of the history.
		assertEquals(101, new History(activity).loadArray().get(0).id);
	}

	@Test
	public void unknownFirmEndsWithError() throws Exception {
		ListFragment fragment = openDetail(999, "Nobody");
		// An id the catalogue lacks makes the activity finish with the fetch-error toast.
		assertTrue(fragment.getActivity().isFinishing());
		assertEquals(fragment.getString(R.string.detail_fetch_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowTapsStartTheirActions() throws Exception {
		ListFragment fragment = openDetail(101, "Stavby Novák s.r.o.");
		Intent dial = tap(fragment, 1);
		// Dialling and mail go through a chooser, with the real intent in EXTRA_INTENT, and the
		// tel URI keeps the number's spaces.
		assertEquals(Intent.ACTION_CHOOSER, dial.getAction());
		Intent dialTarget = dial.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_DIAL, dialTarget.getAction());
		assertEquals("tel:+420 222 111 001", dialTarget.getData().toString());

		Intent mail = tap(fragment, 3);
		Intent mailTarget = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mailTarget.getAction());
		assertEquals("mailto:info@stavby-novak.example", mailTarget.getData().toString());

		Intent web = tap(fragment, 5);
		// The web row starts its intent directly, with no chooser.
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.stavby-novak.example", web.getDataString());

		Intent map = tap(fragment, 6);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Opens a map view for the address text, queried at coordinates 0,0.
		assertEquals("0,0?q=Na Příkopě 1, Praha 1", map.getData().getSchemeSpecificPart());

		// Identifier rows start nothing, so tap returns null.
		assertNull(tap(fragment, 7)); // IČ

		// a web address without http:// and an address with no street
		ListFragment other = openDetail(113, "Autoservis Král");
		assertEquals("http://autoservis-kral.example", tap(other, 0).getDataString());
		// The address row with no street starts nothing, which matches its unsearchable address.
		assertNull(tap(other, 1));
	}

	@Test
	public void rowLayoutFollowsFieldType() throws Exception {
		ListAdapter adapter = openDetail(101, "Stavby Novák s.r.o.").getListAdapter();
		// logo, two phones, e-mail, fax, web, address, IČ, DIČ, business
		int[] expected = { 5, 1, 1, 1, 0, 1, 3, 4, 4, 4 };
		// Rows of the same kind share a view type. The fax row differs from the phone rows, and
		// IČ, DIČ and business share one type.
		for (int i = 0; i < expected.length; i++) {
			assertEquals("row " + i, expected[i], adapter.getItemViewType(i));
		}
	}

	@Test
	public void saveAddsTheFirmAsContact() throws Exception {
		// Registering a contacts provider under the contacts authority is what lets the save
		// succeed; the test after next saves without one.
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ListFragment fragment = openDetail(101, "Stavby Novák s.r.o.");
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.save);

		// One raw contact and seven data rows: name, phones, e-mail, fax, web and address in field
		// order. IČ, DIČ and business add no row.
		assertEquals(1, contacts.rows("raw_contacts").size());
		List<String> saved = new ArrayList<String>();
		for (ContentValues row : contacts.rows("data")) {
			// Every data row got raw contact id 1 through the back-reference to the batch's first
			// insert.
			assertEquals(Long.valueOf(1), row.getAsLong(Data.RAW_CONTACT_ID));
			saved.add(row.getAsString(Data.MIMETYPE) + " " + row.getAsString(Data.DATA1) + " " + row.getAsString(Data.DATA2));
		}
		assertEquals(Arrays.asList(
				StructuredName.CONTENT_ITEM_TYPE + " Stavby Novák s.r.o. null",
				Phone.CONTENT_ITEM_TYPE + " +420 222 111 001 " + Phone.TYPE_WORK,
				Phone.CONTENT_ITEM_TYPE + " +420 603 111 002 " + Phone.TYPE_WORK,
				Email.CONTENT_ITEM_TYPE + " info@stavby-novak.example " + Email.TYPE_WORK,
				Phone.CONTENT_ITEM_TYPE + " +420 222 111 009 " + Phone.TYPE_FAX_WORK,
				Website.CONTENT_ITEM_TYPE + " http://www.stavby-novak.example " + Website.TYPE_WORK,
				StructuredPostal.CONTENT_ITEM_TYPE + " Na Příkopě 1, Praha 1 " + StructuredPostal.TYPE_WORK), saved);

		Intent edit = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// After saving, the new raw contact is opened for editing.
		assertEquals("content://com.android.contacts/raw_contacts/1", edit.getDataString());
	}

	@Test
	public void saveAndLeaveBeforeTheFirmArrives() throws Exception {
		// No name extra here, and the load is held so the firm never arrives before the save.
		Intent intent = new Intent().putExtra(FirmDetailFragment.ARG_FIRM_ID, 101L);
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<FirmDetailActivity> controller = Robolectric.buildActivity(FirmDetailActivity.class, intent).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(controller.get()).clickMenuItem(R.id.save);
		// Saving before the firm is loaded starts nothing.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// The held load finishes only after the activity is destroyed, and it must not show a
		// toast then.
		controller.destroy();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void saveWithoutContactsProviderShowsError() throws Exception {
		ListFragment fragment = openDetail(101, "Stavby Novák s.r.o.");
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.save);
		// Without a provider the save fails, exactly one toast reports it, and no editor is
		// started.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotEquals("OK", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
	}
}
