package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

import flipboard.model.BaseModel;
import flipboard.model.UserProfile;

/*
 * Fetches user profiles.
 */
final class UserFetchTask extends ObjectFetcher {
	final Flap owner;

	UserFetchTask(Flap owner, User session) {
		super(owner, session);
		this.owner = owner;
	}

	@Override
	protected final BaseModel parseStream(InputStream stream) throws IOException {
		return (UserProfile) new UserParser(this, stream).next();
	}

	/**
	 * Starts a fetch of the user's data. Register a {@link FetchCallback} callback with the task in order
	 * to receive notification of the user's data.
	 * @return this task.
	 */
	public final ObjectFetcher fetchUserById(int userId, FetchCallback callback) {
		return super.fetchById("user", userId, callback);
	}
	
	/**
	 * Starts a fetch of the user's data. Register a {@link FetchCallback} callback with the task in order
	 * to receive notification of the user's data.
	 * @param user User to obtain the profile of.
	 * @return this task.
	 */
	public final ObjectFetcher fetchUser(UserProfile user, FetchCallback callback) {
		return super.fetch("user", user.account.userId.toString(), user.getFields(), callback);
	}
}
