/*
 * Runs SearchService against the catalogue server from TestSupport and covers batched searches,
 * the region filter, a non-XML answer and firm details, plus the Utils and slurp helpers.
 * ResultSet is driven through cacheNext, whose return value says whether more results remain, and
 * through getCached, which holds only the latest batch.
 */
package cz.caldetix.android.search.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.TestSupport;
import cz.caldetix.android.search.Utils;
import cz.caldetix.android.search.data.Field;
import cz.caldetix.android.search.data.Field.AddressField;
import cz.caldetix.android.search.data.Firm;
import cz.caldetix.android.search.service.SearchService.ParseException;
import cz.caldetix.android.search.service.SearchService.ResultSet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
	private String catalogUrl;

	@Before
	public void startCatalog() throws Exception {
		catalogUrl = TestSupport.startCatalog();
	}

	@Test
	public void helpersParseArraysAndSlurpStreams() throws Exception {
		// Each entry is split at its first bar only: the number becomes the key, and the rest,
		// bars included, becomes the value.
		SparseArray<String> parsed = Utils.parseStringArray(new String[] { "1|Praha", "14|Zlín|východ" });
		assertEquals(2, parsed.size());
		assertEquals("Praha", parsed.get(1));
		assertEquals("Zlín|východ", parsed.get(14));

		byte[] text = "<result count=\"0\"/>".getBytes(StandardCharsets.UTF_8);
		assertEquals("<result count=\"0\"/>", SearchService.slurp(new ByteArrayInputStream(text)));
	}

	@Test
	public void resultsComeInBatchesOfTen() throws Exception {
		// "stav" matches 11 firms: a batch of 10, then the last one
		ResultSet eleven = SearchService.getInstance().search("stav", 1, 0);
		// With 11 matches the first batch of 10 leaves one more, so cacheNext returns true. The
		// second batch holds the remaining 1 and returns false.
		assertTrue(eleven.cacheNext(10));
		assertEquals(11, eleven.getSize());
		assertEquals(10, eleven.getCached().size());
		assertEquals(101, eleven.getCached().get(0).id);
		assertEquals("Stavby Novák s.r.o.", eleven.getCached().get(0).name);
		assertEquals("Na Příkopě 1, Praha 1", eleven.getCached().get(0).findField(Field.ADDRESS).toString());
		assertFalse(eleven.cacheNext(10));
		// The cache was replaced, not appended to, so only the eleventh firm is left.
		assertEquals(1, eleven.getCached().size());
		assertEquals("Stavitelství Růžička", eleven.getCached().get(0).name);

		// "stavby" matches exactly 10: one batch and no more
		ResultSet ten = SearchService.getInstance().search("stavby", 1, 0);
		// Exactly 10 matches fill one batch yet return false, so the answer depends on the total,
		// not on whether the batch came back full.
		assertFalse(ten.cacheNext(10));
		assertEquals(10, ten.getCached().size());
	}

	@Test
	public void regionRestrictsResults() throws Exception {
		// The third argument is the region id; with 14, only two of the 11 matches remain.
		ResultSet rs = SearchService.getInstance().search("stav", 1, 14);
		assertFalse(rs.cacheNext(10));
		assertEquals(2, rs.getSize());
		assertEquals(109, rs.getCached().get(0).id);
		assertEquals(110, rs.getCached().get(1).id);
	}

	@Test
	public void brokenDocumentGivesParseException() throws Exception {
		// the server answers a missing page with plain text, not XML
		System.setProperty(HttpService.BASE_URL_SETTING, catalogUrl + "missing/");
		// The setting is a process-wide property, so the finally block puts the working URL back
		// for the tests that follow.
		try {
			SearchService.getInstance().search("stav", 1, 0).cacheNext(10);
			fail("plain text parsed");
		} catch (ParseException e) {
			// expected
		} finally {
			System.setProperty(HttpService.BASE_URL_SETTING, catalogUrl);
		}
	}

	@Test
	public void detailGathersAddressPartsAndInfo() throws Exception {
		Firm firm = SearchService.getInstance().get(101);
		assertEquals("Stavby Novák s.r.o.", firm.name);
		// The address arrives in parts but ends up as one field, while each phone stays a field of
		// its own.
		assertEquals(1, firm.getFields().stream().filter(f -> f.type == Field.ADDRESS).count());
		assertEquals(2, firm.getFields().stream().filter(f -> f.type == Field.PHONE).count());
		AddressField address = (AddressField) firm.findField(Field.ADDRESS);
		assertEquals("Na Příkopě 1, Praha 1", address.address);
		// Region and district codes are resolved to string resource ids.
		assertEquals(R.string.region_1, address.region);
		assertEquals(R.string.district_P1, address.district);
		assertEquals("12345678", firm.findField(Field.IC).toString());
		assertEquals("CZ12345678", firm.findField(Field.DIC).toString());
		// this request's signature starts with a zero
		assertEquals("Stavby Dvořák a.s.", SearchService.getInstance().get(102).name);

		// region 15 and district XX are unknown, and there is no street
		Firm partial = SearchService.getInstance().get(113);
		AddressField unknown = (AddressField) partial.findField(Field.ADDRESS);
		// Unknown codes give 0, and without a street the address can't be searched.
		assertEquals(0, unknown.region);
		assertEquals(0, unknown.district);
		assertFalse(unknown.isSearchable());
		// A detail without a DIČ has no such field at all.
		assertNull(partial.findField(Field.DIC));
	}
}
