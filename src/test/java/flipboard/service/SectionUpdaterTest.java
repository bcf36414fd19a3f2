package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import flipboard.AppTest;
import flipboard.model.FeedItem;
import flipboard.objects.SectionId;

public class SectionUpdaterTest extends AppTest {
	final FlipboardManager manager = FlipboardManager.instance;

	/** Runs an updater for the sections; gives what the first section's observers were told. */
	List<Object> run(SectionUpdater updater, String pageKey, Section... sections) {
		List<Object> told = new CopyOnWriteArrayList<>();
		sections[0].observers.addObserver((source, key, value) -> told.add(value));
		for (Section section : sections) {
			// queueSection returns whether the section was taken, and here every one must be.
			assertTrue(updater.queueSection(section, pageKey));
		}
		updater.start();
		// Leaving the owner's updateRequests marks the request as finished, whether it succeeded
		// or not.
		await(() -> !updater.owner.updateRequests.contains(updater));
		return told;
	}

	Section section(User user, String id) {
		return user.getSection(SectionId.of(id));
	}

	@Test
	public void oneRequestUpdatesSeveralSectionsAndRestoresAbbreviatedItems() {
		User user = awaitStart();
		assertEquals(user.uid, manager.prefs.getString("uid", null));
		Section news = section(user, "news");
		// A section the user does not have, titled "?" until the reply names it.
		Section science = new Section(SectionId.of("science"), "?");
		run(new SectionUpdater(manager.flap, user), null, news, science);
		assertEquals(10, news.getItems().size());
		assertEquals("Science", science.getTitle());
		assertEquals("Science story 1", science.getItems().get(0).title);
		assertTrue(logged("usage", "\"sectionIdentifier\":\"science\""));

		FeedItem held = news.getItems().get(0);
		run(new SectionUpdater(manager.flap, user), null, news, science);
		// A second update keeps the existing FeedItem object for an item that is already held.
		assertSame(held, news.getItems().get(0));
		assertEquals(10, news.getItems().size());
	}

	@Test
	public void loadMoreAppendsPagesUntilTheEndOfTheStream() {
		User user = awaitStart();
		Section news = section(user, "news");
		run(new SectionUpdater(manager.flap, user), null, news);
		// The section's own pageKey asks for the next page: 10 items, then 20, then the last 5
		// make 25 and end the stream.
		manager.update(news, news.pageKey);
		await(() -> news.getItems().size() == 20 && !news.isInProgress());
		manager.update(news, news.pageKey);
		await(() -> news.isEndOfStream());
		assertEquals("News story 25", news.getItems().get(24).title);

		SectionUpdater updater = new SectionUpdater(manager.flap, user);
		// At the end of the stream a page key is refused and a fresh update is not, but the same
		// section can't be queued twice.
		assertFalse(updater.queueSection(news, "25"));
		assertTrue(updater.queueSection(news, null));
		assertFalse(updater.queueSection(news, null));
		assertTrue(updater.queueSection(section(user, "tech"), "10"));
		try {
			// A second section asking for more pages in the same updater is expected to throw.
			updater.queueSection(section(user, "food"), "10");
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void aKnownUserSyncsOnANewRevisionAndTakesTheServersState() {
		User user = awaitStart();
		await(() -> user.revision == 1);
		List<Object> events = new CopyOnWriteArrayList<>();
		manager.observers.addObserver((source, key, value) -> events.add(key + " " + value));
		// A revision below the server's makes the update sync the user back to 1.
		user.revision = 0;
		run(new SectionUpdater(manager.flap, user), null, section(user, "news"));
		await(() -> user.revision == 1);

		Account account = new Account();
		account.service = "social";
		account.userId = "7";
		// Adding an account reports ADD_ACCOUNT and the empty section list SECTIONS_CHANGED; a
		// null section list leaves the sections as they are and reports nothing for them.
		user.updateState(List.of(account), List.of());
		user.updateState(List.of(), null);
		assertEquals(List.of("ADD_ACCOUNT social:7:null", "SECTIONS_CHANGED null", "REMOVE_ACCOUNT social:7:null"), events);
		assertTrue(user.getSections().isEmpty());
	}

	@Test
	public void anUnknownUserIsLoggedOutUnlessAFetchListenerTakesIt() {
		User user = awaitStart();
		user.setUid("999");
		SectionUpdater listened = new SectionUpdater(manager.flap, user);
		List<Object> events = new CopyOnWriteArrayList<>();
		// With a fetch listener, the logged-out error goes to it and the user survives.
		listened.setFetchListener(events::add);
		assertTrue(run(listened, null, section(user, "news")).get(0) instanceof LoggedOutException);
		assertEquals(1, events.size());
		assertSame(user, manager.getUser());

		assertTrue(run(new SectionUpdater(manager.flap, user), null, section(user, "news")).get(0) instanceof LoggedOutException);
		// Without one, the user's eight section rows are deleted, the uid leaves the prefs, and a
		// new user holds only the default section.
		assertTrue(logged("service", "Deleted 8 rows for user User 999 from table sections"));
		assertNull(manager.prefs.getString("uid", null));
		assertNotSame(user, manager.getUser());
		assertEquals("flipboard", manager.getUser().getSections().get(0).getId());
		assertEquals(1, manager.getUser().getSections().size());
	}

	@Test
	public void errorRepliesFailTheSectionsAndCancelEndsTheStream() throws Exception {
		User user = awaitStart();
		Section news = section(user, "news");
		// A 500 reply reaches the section as an IOException, and a governor reply as a
		// GovernorException.
		Flap status = new Flap(manager, respond(500, ""));
		assertEquals("java.io.IOException: Unexpected response from flap: HTTP/1.1 500 Internal Server Error",
				run(new SectionUpdater(status, user), null, news).get(0).toString());
		Flap governor = new Flap(manager, respond(200, "{\"type\":\"governor\"}"));
		assertTrue(run(new SectionUpdater(governor, user), null, news).get(0) instanceof GovernorException);

		SectionUpdater cancelled = new SectionUpdater(manager.flap, user);
		// cancel succeeds only once; the cancelled updater still completes, leaving news without
		// items.
		assertTrue(cancelled.cancel());
		assertFalse(cancelled.cancel());
		cancelled.queueSection(news, null);
		cancelled.start();
		await(() -> !news.isInProgress());
		assertFalse(news.hasItems());

		SectionUpdater empty = new SectionUpdater(manager.flap, user);
		// Starting with nothing queued never registers with the flap.
		empty.start();
		assertFalse(manager.flap.updateRequests.contains(empty));

		// A meta reply with the action resetUser replaces the manager's user.
		Flap reset = new Flap(manager, respond(200, "{\"type\":\"meta\",\"sectionId\":\"news\",\"action\":\"resetUser\"}"));
		run(new SectionUpdater(reset, user), null, news);
		assertNotSame(user, manager.getUser());
	}
}
