/*
 * Shared test helpers: one catalogue server for the whole test run, and a polling wait that keeps
 * the Robolectric main looper moving.
 */
package cz.caldetix.android.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import catalog.CatalogServer;
import cz.caldetix.android.search.service.HttpService;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

public class TestSupport {

	/** Starts the catalogue server stand-in once and points the app's setting at it */
	public static String startCatalog() throws Exception {
		// The property doubles as the started flag, so later calls reuse the first server's URL.
		if (System.getProperty(HttpService.BASE_URL_SETTING) == null) {
			CatalogServer server = new CatalogServer(Paths.get("stubs", "catalog"), 0);
			System.setProperty(HttpService.BASE_URL_SETTING, server.getBaseUrl());
		}
		return System.getProperty(HttpService.BASE_URL_SETTING);
	}

	/** Runs the main looper until the condition holds, while background tasks do their work */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Idling the main looper runs results posted back from background work; without it the
			// condition would never change.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more, so one met right at the deadline still passes.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
