/*
 * Holds the app's shared state: the constructor opens the sections table, restores the user from
 * the stored uid and starts loader threads for the config, services and popular searches. Updates
 * run through SectionUpdater on flap, and UI work is posted to the main thread. A relogin is
 * parked in reloginService, with busy set, until an activity in front shows its dialog. Logout
 * clears the stored rows and uid and swaps in a default user.
 */
package flipboard.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.json.Symbol;
import flipboard.model.Config;
import flipboard.model.PopularSearches;
import flipboard.model.ServiceInfo;
import flipboard.net.Http;
import flipboard.objects.SectionId;
import flipboard.util.Log;
import flipboard.util.Observable;

/**
 * The app's services: the user and its sections, the config and service lists from the server,
 * feed updates and the relogin to a service. Made once, by the application.
 */
public final class FlipboardManager {
	/**
	 * Set first in the constructor; User and TableOperation reach the database, prefs and relogin
	 * through it.
	 */
	public static FlipboardManager instance;
	public static final Log log = Log.create("service");
	/** The device's country is China. */
	public static boolean chinaEnabled = "CN".equals(Locale.getDefault().getCountry());

	public volatile Config config = new Config();
	public volatile Map<String, ServiceInfo> services = new ConcurrentHashMap<>();
	public volatile PopularSearches popularSearches;
	/** Told a FlipboardEvent. */
	public final Observable observers = new Observable();
	public final SharedTimer timer = new SharedTimer(this);
	public final SharedPreferences prefs;
	public final Flap flap;
	final SQLiteDatabase db;
	/**
	 * Bound to the main looper, so post runs its runnables on the UI thread whatever thread calls
	 * it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile User user;
	/**
	 * True from relogin until finishRelogin; while it is set, further relogin calls are dropped.
	 */
	private boolean busy;
	private Symbol reloginService;
	private FlipboardActivity frontActivity;

	public FlipboardManager(Context context) {
		instance = this;
		prefs = context.getSharedPreferences("flipboard", Context.MODE_PRIVATE);
		db = new SQLiteOpenHelper(context, "flipboard.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sections (uid TEXT, sectionId TEXT, title TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		flap = new Flap(this, context.getString(R.string.server_url));
		setUser(loadUser(prefs.getString("uid", null)));
		// Each load runs on its own thread, so the three files may arrive in any order.
		load("config.json", new ConfigLoadCallback(this));
		load("services.json", new ServicesLoadCallback(this));
		load("popularSearches.json", new PopularSearchesLoadCallback(this));
	}

	/** The user with its sections from the table, else with the default section. */
	private User loadUser(String uid) {
		List<Section> sections = new ArrayList<>();
		if (uid != null) {
			// Ordered by rowid, so sections come back in the order saveSections inserted them.
			try (Cursor c = db.query("sections", new String[]{"sectionId", "title"}, "uid = ?", new String[]{uid}, null, null, "rowid")) {
				while (c.moveToNext()) {
					sections.add(new Section(SectionId.of(c.getString(0)), c.getString(1)));
				}
			}
		}
		// No uid, or no rows for it, gives the one default section: "flipboard" titled "Cover".
		if (sections.isEmpty()) {
			sections.add(new Section(SectionId.of("flipboard"), "Cover"));
		}
		return new User(uid, sections);
	}

	private void setUser(User user) {
		// Attached before the field is set, so the user is observed from the moment other threads
		// can see it.
		user.observers.addObserver(new StateChangeListener(this));
		this.user = user;
	}

	synchronized void saveSections(User user) {
		if (!user.hasUid()) {
			return;
		}
		// The delete and the inserts share one transaction, so a failed insert leaves the old rows
		// in place.
		db.beginTransaction();
		try {
			db.delete("sections", "uid = ?", new String[]{user.uid});
			for (Section section : user.getSections()) {
				ContentValues row = new ContentValues();
				row.put("uid", user.uid);
				row.put("sectionId", section.getId());
				row.put("title", section.getTitle());
				db.insert("sections", null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Fetches a file from the server on a loader thread and hands it to the listener. */
	private void load(final String path, final LoadListener listener) {
		new Thread(() -> {
			try {
				HttpResponse response = Http.client.execute(new HttpGet(flap.baseUrl + "/" + path));
				// The body is read before the status is checked; the listener is called on this
				// loader thread, not the main thread.
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				if (response.getStatusLine().getStatusCode() != 200) {
					listener.onFailure(path + ": " + response.getStatusLine());
				} else {
					listener.onLoaded(path, data);
				}
			} catch (IOException e) {
				listener.onFailure(path + ": " + e);
			}
		}, path).start();
	}

	public Config getConfig() {
		return config;
	}

	public User getUser() {
		return user;
	}

	public Section getSection(SectionId id) {
		return user.getSection(id);
	}

	public synchronized boolean isBusy() {
		return busy;
	}

	public void post(Runnable runnable) {
		handler.post(runnable);
	}

	/** Updates all the user's sections in one request, with them as cover sections. */
	void onConfigLoaded() {
		User user = this.user;
		SectionUpdater updater = new SectionUpdater(flap, user);
		updater.setCoverSections(user.getSections());
		for (Section section : user.getSections()) {
			updater.queueSection(section, null);
		}
		updater.start();
	}

	public void update(Section section, String pageKey) {
		SectionUpdater updater = new SectionUpdater(flap, user);
		updater.queueSection(section, pageKey);
		updater.start();
	}

	void syncUser(User user) {
		user.sync(null);
	}

	public void onAccountsChanged() {
		post(new SyncRunnable(this, user));
	}

	/** Asks the user to log in to the service again, once at a time, on the activity in front. */
	synchronized void relogin(Symbol service) {
		// Only the first request is kept while busy; for example, two expired accounts in one
		// updateState give a single dialog.
		if (!busy) {
			busy = true;
			reloginService = service;
			post(this::showRelogin);
		}
	}

	private synchronized void showRelogin() {
		FlipboardActivity activity = frontActivity;
		// busy stays true meanwhile, so relogins asked for until then are dropped.
		if (activity == null || reloginService == null) {
			// shown when an activity comes to the front
			return;
		}
		Symbol service = reloginService;
		// Cleared before the dialog, so a second call, such as another setFrontActivity, does not
		// show it again.
		reloginService = null;
		// The title is the service's display name when services has an entry under its id, else
		// the raw service id.
		ServiceInfo info = services.get(service.toString());
		new AlertDialog.Builder(activity)
				.setTitle(info != null ? info.name : service.toString())
				.setMessage("Your login has expired. Log in again?")
				.setPositiveButton("Log in", new ServiceLoginClickListener(this, service, activity))
				.setNegativeButton("Cancel", (dialog, which) -> finishRelogin())
				.setOnCancelListener(dialog -> finishRelogin())
				.show();
	}

	/**
	 * The dialog's Cancel button and its cancel listener call this; until some caller does,
	 * relogin ignores requests.
	 */
	public synchronized void finishRelogin() {
		busy = false;
	}

	/** Called by the activities as they come to the front (the activity) and leave it (null). */
	public void setFrontActivity(FlipboardActivity activity) {
		frontActivity = activity;
		if (activity != null) {
			showRelogin();
		}
	}

	public void logout() {
		User user = this.user;
		TableOperation delete = new UserRowDeleter(this, user);
		delete.table = "sections";
		delete.execute();
		// Stores a null uid in prefs; saveSections then writes nothing, since the user has no uid.
		user.setUid(null);
		resetUser();
	}

	public void resetUser() {
		setUser(loadUser(null));
		observers.notifyObservers(FlipboardEvent.SECTIONS_CHANGED, null);
	}
}
