package flipboard.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import flipboard.AppTest;
import flipboard.app.FlipboardApplication;
import flipboard.json.JsonMap;
import flipboard.model.UserInfo;
import flipboard.model.UserProfile;
import flipboard.net.Http;

public class AccountRequestsTest extends AppTest {
	final FlipboardManager manager = FlipboardManager.instance;

	/** Keeps what a request's callback was told. */
	static final class Told implements UploadCallback, FetchCallback, SyncListener {
		/**
		 * Volatile because callbacks arrive on request threads while await reads it; null means
		 * nothing has been told yet.
		 */
		volatile Object result;

		@Override
		public void onSuccess(JsonMap reply) {
			result = reply;
		}

		@Override
		public void onSuccess(Object reply) {
			result = reply;
		}

		@Override
		public void onFailure(String reason) {
			result = reason;
		}

		@Override
		public void onSyncDone(boolean success) {
			result = success;
		}

		Object await() {
			AppTest.await(() -> result != null);
			return result;
		}
	}

	Object upload(Flap flap, byte[] image) {
		Told told = new Told();
		// awaitStart supplies a user whose start has finished before the upload runs.
		new AvatarUploader(flap, awaitStart()).upload(image, "image/png", image.length, told);
		return told.await();
	}

	@Test
	public void anAvatarIsServedBackFromTheReturnedUrl() throws Exception {
		JsonMap reply = (JsonMap) upload(manager.flap, new byte[]{1, 2, 3});
		assertTrue(reply.getBoolean("success"));
		// The reply's result is a URL, and fetching it must return the uploaded bytes.
		byte[] served = EntityUtils.toByteArray(Http.client.execute(new HttpGet(reply.getString("result"))).getEntity());
		assertArrayEquals(new byte[]{1, 2, 3}, served);
	}

	@Test
	public void uploadFailures() throws Exception {
		// An empty image is expected to be refused with this message.
		assertEquals("The image is empty", upload(manager.flap, new byte[0]));
		// A 500 reply and an empty 200 reply each become a failure message naming the status or
		// the null body.
		assertEquals("Unexpected response from flap: HTTP/1.1 500 Internal Server Error", upload(new Flap(manager, respond(500, "")), new byte[1]));
		assertEquals("Unexpected null response from flap", upload(new Flap(manager, respond(200, "")), new byte[1]));
	}

	@Test
	public void anImageFileKeepsItsSize() throws Exception {
		File file = File.createTempFile("image", ".png");
		Files.write(file.toPath(), new byte[]{4, 5});
		Told told = new Told();
		// The width and height passed here, 30 and 40, are expected back in the reply.
		new SocialImageUploader(manager.flap, awaitStart()).upload(file, "image/png", 2, 30, 40, told);
		JsonMap reply = (JsonMap) told.await();
		assertEquals(30, reply.getInt("width"));
		assertEquals(40, reply.getInt("height"));
	}

	@Test
	public void syncTakesTheAccountsTocAndRevision() {
		awaitStart();
		// A fresh user with uid 1 and no sections, separate from the manager's user.
		User one = new User("1", List.of());
		List<Object> heard = new CopyOnWriteArrayList<>();
		one.observers.addObserver((source, key, value) -> heard.add(key));
		Told told = new Told();
		one.sync(told);
		assertEquals(true, told.await());
		assertEquals("alice", one.getAccount("photos").userId);
		assertEquals(8, one.getSections().size());
		assertTrue(one.revision > 0);
		// Sync reports the account first and the sections second.
		assertEquals(List.of(UserChange.ACCOUNT_ADDED, UserChange.SECTIONS_CHANGED), heard);

		User user = manager.getUser();
		await(() -> user.revision == 1);
		// Setting the revision to 0 and reporting an account change must lead the manager's user
		// back to revision 1.
		user.revision = 0;
		FlipboardApplication.instance.onAccountsChanged();
		await(() -> user.revision == 1);
	}

	@Test
	public void userInfoFailuresAndAReplyWithoutToc() throws Exception {
		Told told = new Told();
		new User("999", List.of()).sync(told);
		assertEquals(false, told.await());
		assertTrue(logged("service", "sync failed: Unexpected response from flap: HTTP/1.1 418"));

		Told fetched = new Told();
		// A reply without tocSections still parses; its sections stay null while the revision is
		// read.
		Flap noToc = new Flap(manager, respond(200, "{\"success\":true,\"myServices\":[],\"revision\":5}"));
		new UserInfoFetcher(noToc, manager.getUser()).fetch(fetched);
		UserInfo info = (UserInfo) fetched.await();
		assertEquals(5, info.revision);
		assertNull(info.tocSections);

		Told empty = new Told();
		// An empty body fails the same way as it does for uploads.
		new UserInfoFetcher(new Flap(manager, respond(200, "")), manager.getUser()).fetch(empty);
		assertEquals("Unexpected null response from flap", empty.await());
	}

	@Test
	public void profilesById() {
		UserFetchTask task = new UserFetchTask(manager.flap, awaitStart());
		Told byId = new Told();
		// Profile 1 is looked up by id here, and again below from its UserProfile object.
		task.fetchUserById(1, byId);
		UserProfile profile = (UserProfile) byId.await();
		assertEquals("user1", profile.name);

		Told again = new Told();
		new UserFetchTask(manager.flap, manager.getUser()).fetchUser(profile, again);
		assertEquals("user1", ((UserProfile) again.await()).name);

		Told unknown = new Told();
		new UserFetchTask(manager.flap, manager.getUser()).fetchUserById(999, unknown);
		assertEquals("Unexpected response from flap: HTTP/1.1 404 Not Found", unknown.await());
	}
}
