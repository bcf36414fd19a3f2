/*
 * Tests the load callbacks behind the manager's config, services and popular searches: the values
 * after start, the China variant of the config and duplicate service ids. A bad file must throw
 * IOException while the value loaded before it stays in place.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import flipboard.AppTest;
import flipboard.model.Config;
import flipboard.model.PopularSearches;
import flipboard.objects.SectionId;

/**
 * The start: the manager that the application makes loads its files from the stand-in.
 */
public class ManagerTest extends AppTest {
	final FlipboardManager manager = FlipboardManager.instance;

	@Test
	public void startLoadsTheFilesAndUpdatesTheUser() {
		awaitStart();
		// These files load asynchronously, so this wait covers them beyond awaitStart.
		await(() -> manager.popularSearches != null && !manager.services.isEmpty());
		assertEquals(10, manager.getConfig().updateLimit);
		assertEquals("Photo Stream", manager.services.get("photos").name);
		assertEquals("weather", manager.popularSearches.searches.get(0));
		assertTrue(manager.getUser().hasUid());
		assertTrue(manager.getSection(SectionId.of("flipboard")).hasItems());
	}

	@Test
	public void configTakesTheIdiomThenTheVariantAndKeepsItselfOnABadFile() throws IOException {
		// A zero updateLimit is taken as the config not being loaded yet.
		await(() -> manager.getConfig().updateLimit != 0);
		Config loaded = manager.getConfig();
		assertEquals(10, loaded.updateLimit);
		assertFalse(loaded.isEnabled());

		ConfigLoadCallback loader = new ConfigLoadCallback(manager);
		// chinaEnabled is static and shared by every test in the run, so finally resets it even
		// when parsing throws.
		FlipboardManager.chinaEnabled = true;
		try {
			loader.onLoaded("config.json", Files.readAllBytes(Path.of("stubs/config.json")));
		} finally {
			FlipboardManager.chinaEnabled = false;
		}
		Config china = manager.getConfig();
		// With the flag on, the variant's updateLimit of 6 and its enabled flag win, while
		// loadMoreLimit is expected at 10.
		assertEquals(6, china.updateLimit);
		assertTrue(china.isEnabled());
		assertEquals(10, china.loadMoreLimit);

		try {
			// Truncated JSON must throw and leave the China config loaded just before as the
			// current one.
			loader.onLoaded("config.json", "{\"updateLimit\": ".getBytes());
			fail();
		} catch (IOException expected) {
			assertSame(china, manager.getConfig());
			assertTrue(logged("service", "failed to parse config.json"));
		}
	}

	@Test
	public void servicesAreKeptByIdAndKeptOnABadFile() throws IOException {
		await(() -> !manager.services.isEmpty());
		ServicesLoadCallback loader = new ServicesLoadCallback(manager);
		// Two entries share the id "a", and the later one replaces the earlier in the map.
		loader.onLoaded("services.json", "{\"services\":[{\"id\":\"a\",\"name\":\"One\"},{\"id\":\"a\",\"name\":\"Two\"}]}".getBytes());
		assertEquals(1, manager.services.size());
		assertEquals("Two", manager.services.get("a").name);

		Map services = manager.services;
		try {
			loader.onLoaded("services.json", "{\"services\":[{\"id\":".getBytes());
			fail();
		} catch (IOException expected) {
			// A parse failure keeps the very same map object in place.
			assertSame(services, manager.services);
		}
	}

	@Test
	public void popularSearchesAreKeptOnABadFile() throws IOException {
		await(() -> manager.popularSearches != null);
		PopularSearches searches = manager.popularSearches;
		try {
			new PopularSearchesLoadCallback(manager).onLoaded("popularSearches.json", "{\"searches\":[\"a\",".getBytes());
			fail();
		} catch (IOException expected) {
			assertSame(searches, manager.popularSearches);
		}
	}
}
