/*
 * Checks that History keeps only the five newest firms, newest first, and that a firm's address
 * field becomes its stored description.
 */
package cz.caldetix.android.search.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void keepsFiveNewestFirst() {
		Context context = RuntimeEnvironment.getApplication();
		History history = new History(context);
		for (int i = 1; i <= 6; i++) {
			Firm firm = new Firm(i, "Firm " + i);
			firm.addField(new Field.TextField(Field.ADDRESS, "Street " + i));
			history.add(firm);
		}

		// A fresh History instance reads what the first one stored, so the check goes through
		// storage. Of six adds, firm 1 has dropped out and firm 2 is last.
		List<Firm> firms = new History(context).loadArray();
		assertEquals(5, firms.size());
		assertEquals(6, firms.get(0).id);
		assertEquals("Firm 6", firms.get(0).name);
		assertEquals("Street 6", firms.get(0).description);
		assertEquals(2, firms.get(4).id);
		assertEquals("Street 2", firms.get(4).description);
	}
}
