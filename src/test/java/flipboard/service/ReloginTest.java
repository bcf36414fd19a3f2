/*
 * Tests the relogin flow: an expired account opens a dialog, whose positive button starts
 * ServiceLoginActivity for a result that goes back to MainActivity. loginScreen pauses the main
 * activity and builds the login screen from the started intent, and leave tears it down and hands
 * its result back before resuming main. The second test also covers a dismissed dialog, a
 * cancelled login, logins as other users, and how a RetryingRequest stops.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import flipboard.AppTest;
import flipboard.activities.MainActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.json.Symbol;

public class ReloginTest extends AppTest {
	/** The app started as user 1, its uid already in the prefs. */
	public static class UserOneApplication extends FlipboardApplication {
		@Override
		public void onCreate() {
			// commit writes the uid before super.onCreate, so the manager starts as the known user
			// 1.
			getSharedPreferences("flipboard", 0).edit().putString("uid", "1").commit();
			super.onCreate();
		}
	}

	final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

	/** Taps "Log in" on the relogin dialog: the login screen it asks for comes to the front. */
	ActivityController<ServiceLoginActivity> loginScreen() {
		// Idling first lets the dialog appear; idling after the click lets the login activity be
		// started.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause();
		return Robolectric.buildActivity(ServiceLoginActivity.class, intent).setup();
	}

	/** The login screen leaves; its result goes back to the main activity. */
	void leave(ActivityController<ServiceLoginActivity> login, int resultCode) {
		// The login screen goes through its whole teardown before main hears the result, and main
		// resumes after that.
		login.pause().stop().destroy();
		shadowOf(main.get()).receiveResult(login.get().getIntent(), resultCode, null);
		main.resume();
	}

	void logIn(ActivityController<ServiceLoginActivity> login, String name) {
		((EditText) login.get().findViewById(R.id.username)).setText(name);
		login.get().findViewById(R.id.login).performClick();
		// The login screen finishes itself once the name is accepted.
		await(login.get()::isFinishing);
		leave(login, shadowOf(login.get()).getResultCode());
	}

	@Test
	@Config(application = UserOneApplication.class)
	public void anExpiredAccountIsLoggedInAgainAndKept() throws Exception {
		FlipboardManager manager = FlipboardManager.instance;
		// Plain sleeps, without running the looper, give the services file up to five seconds to
		// load, since the dialog below is titled with the service's name.
		for (int i = 0; manager.services.isEmpty() && i < 500; i++) {
			Thread.sleep(10);
		}
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Photo Stream", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(manager.isBusy());

		ActivityController<ServiceLoginActivity> login = loginScreen();
		assertEquals("Photo Stream", login.get().getTitle());
		TextView message = login.get().findViewById(R.id.message);
		// Tapping login with an empty name shows a prompt.
		login.get().findViewById(R.id.login).performClick();
		await(() -> message.getText().length() > 0);
		assertEquals("Please enter your user name", message.getText().toString());
		// Clearing the message and waiting again checks that it is set anew.
		message.setText("");
		await(() -> message.getText().length() > 0);

		logIn(login, "alice");
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		assertFalse(manager.isBusy());
		User user = manager.getUser();
		assertEquals("photos:alice:alice", user.getAccount("photos").toString());
		// Logging back in is expected to raise the revision to 2.
		await(() -> user.revision == 2);
	}

	@Test
	public void cancelledAndOtherUserLoginsAndTheRetryStop() throws Exception {
		User user = awaitStart();
		FlipboardManager manager = FlipboardManager.instance;
		List<Object> events = new CopyOnWriteArrayList<>();
		manager.observers.addObserver((source, key, value) -> events.add(key + " " + value));
		Symbol photos = Symbol.intern("photos");

		manager.relogin(photos);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(manager.isBusy());

		manager.relogin(photos);
		// A cancelled login screen ends the relogin with a logged failure.
		leave(loginScreen(), Activity.RESULT_CANCELED);
		assertFalse(manager.isBusy());
		assertTrue(logged("service", "relogin failed: photos"));

		manager.relogin(photos);
		logIn(loginScreen(), "carol");
		manager.relogin(photos);
		logIn(loginScreen(), "dave");
		// After logging in as other users, the manager is expected to report the removal of dave's
		// photos account.
		assertTrue(events.contains("REMOVE_ACCOUNT photos:dave:dave"));

		List<Object> told = new CopyOnWriteArrayList<>();
		RetryingRequest request = new RetryingRequest(manager.flap, user, "/v1/flipboard/loginService", "service", "photos", "username", "");
		// Cancelling the shared timer only logs an error, and the request below still gets its
		// retry.
		manager.timer.cancel();
		assertTrue(logged("service", "It is an error to cancel this shared timer"));
		request.send(new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
			}

			@Override
			public void onFailure(String reason) {
				told.add(reason);
				// The listener removes itself after the second failure, which ends the retries.
				if (told.size() == 2) {
					request.listeners.remove(this);
				}
			}
		});
		await(() -> told.size() == 2);
		// Waiting 1.5 s more shows that no third failure arrives once no listener is left.
		Thread.sleep(1500);
		assertEquals(2, told.size());
	}
}
