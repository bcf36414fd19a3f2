/*
 * Keeps accounts keyed by service and a section list that is replaced, never changed in place, so
 * readers iterate a stable copy. Changes save the sections through the manager and tell observers.
 * sync fetches the userInfo, applies it with updateState and keeps its revision, which
 * checkRevision compares to decide on a new sync.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.json.JsonMap;
import flipboard.json.Symbol;
import flipboard.model.UserInfo;
import flipboard.objects.SectionId;
import flipboard.util.Observable;

/**
 * The user: its id on the server, its accounts and its sections. Observers are told a
 * UserChange.
 */
public final class User {
	public volatile String uid;
	final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private volatile List<Section> sections = new CopyOnWriteArrayList<>();
	volatile int revision;
	public final Observable observers = new Observable();

	User(String uid, List<Section> sections) {
		this.uid = uid;
		this.sections.addAll(sections);
	}

	public Account getAccount(String service) {
		return accounts.get(service);
	}

	public void updateAccount(Account account) {
		accounts.put(account.service, account);
		observers.notifyObservers(UserChange.ACCOUNT_ADDED, account);
	}

	public void removeAccount(String service) {
		Account account = accounts.remove(service);
		if (account != null) {
			observers.notifyObservers(UserChange.ACCOUNT_REMOVED, account);
		}
	}

	public boolean hasUid() {
		return uid != null;
	}

	public void setUid(String uid) {
		this.uid = uid;
		// The uid goes to prefs first, then the sections are saved under it; a null uid saves
		// nothing.
		FlipboardManager.instance.prefs.edit().putString("uid", uid).apply();
		FlipboardManager.instance.saveSections(this);
	}

	public List<Section> getSections() {
		return sections;
	}

	public Section getSection(SectionId id) {
		for (Section section : sections) {
			if (section.sectionId.equals(id)) {
				return section;
			}
		}
		return null;
	}

	public void prepareSection(Section section) {
		// Adds only an unknown id, at the end of the list.
		if (getSection(section.sectionId) == null) {
			List<Section> list = new ArrayList<>(sections);
			list.add(section);
			setSections(list);
		}
	}

	private void setSections(List<Section> list) {
		// Replace, save, then notify, so observers see the saved list.
		sections = new CopyOnWriteArrayList<>(list);
		FlipboardManager.instance.saveSections(this);
		observers.notifyObservers(UserChange.SECTIONS_CHANGED, null);
	}

	/**
	 * The server's entries replace the accounts and sections; a null list leaves its part alone.
	 * An expired account asks the manager for a relogin.
	 */
	public void updateState(List<Account> accountState, List<JsonMap> sectionState) {
		if (accountState != null) {
			List<String> services = new ArrayList<>();
			for (Account account : accountState) {
				services.add(account.service);
			}
			// Accounts the server no longer lists are removed first, each one telling observers;
			// the map's iterator allows removal during this loop.
			for (String service : accounts.keySet()) {
				if (!services.contains(service)) {
					removeAccount(service);
				}
			}
			for (Account account : accountState) {
				Account old = accounts.get(account.service);
				// Compared by toString, so the same account turning expired counts as a change and
				// is announced again as added.
				if (old == null || !old.toString().equals(account.toString())) {
					updateAccount(account);
				}
				if (account.expired) {
					// Asked on every updateState that sees the account expired; the manager drops
					// repeats while a relogin is open.
					FlipboardManager.instance.relogin(Symbol.intern(account.service));
				}
			}
		}
		if (sectionState != null) {
			List<Section> list = new ArrayList<>();
			for (JsonMap entry : sectionState) {
				SectionId id = SectionId.of(entry.getString("sectionId"));
				// Known sections are reused and keep their items; new ones take the entry's title.
				Section section = getSection(id);
				if (section == null) {
					section = new Section(id, entry.getString("title"));
				}
				// Set even when the list ends up unchanged.
				section.excludedFromUpdate = entry.getBoolean("excludedFromUpdate");
				list.add(section);
			}
			// Section has no equals of its own, so this is true only for the same objects in the
			// same order.
			if (!list.equals(sections)) {
				setSections(list);
			}
		}
	}

	public void checkRevision(int revision) {
		// Any difference, higher or lower, starts a sync.
		if (revision != this.revision) {
			sync(null);
		}
	}

	public void sync(final SyncListener listener) {
		new UserInfoFetcher(FlipboardManager.instance.flap, this).fetch(new FetchCallback() {
			@Override
			public void onSuccess(Object result) {
				UserInfo info = (UserInfo) result;
				// Runs on the fetcher's thread; revision is stored only after the state is
				// applied.
				updateState(info.myServices, info.tocSections);
				revision = info.revision;
				if (listener != null) {
					listener.onSyncDone(true);
				}
			}

			@Override
			public void onFailure(String reason) {
				FlipboardManager.log.warning("sync failed: %s", reason);
				if (listener != null) {
					listener.onSyncDone(false);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "User " + uid;
	}
}
