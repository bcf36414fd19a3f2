/*
 * Holds one map bound from an updateFeed stream; FeedParser fills it and the section listeners
 * read it, with type telling which kind of value it is and endOfFeed with pageKey closing a page.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.JsonMap;
import flipboard.service.Account;

/** One value of an updateFeed stream: an item, a section's meta item or the user's metadata. */
public class FeedItem {
    public String id;
    public int version;
    public String type;
    public String sectionId;
    public String title;
    public String action;
    public boolean endOfFeed;
    /** On the end-of-feed item: the key of the next page, none at the end of the stream. */
    public String pageKey;
    public UserMetadata userMetadata;

    public static class UserMetadata {
        public int userId;
        public RevisionInfo revisionInfo;
        public List<Account> accountState;
        public List<JsonMap> sectionState;
    }

    public static class RevisionInfo {
        public Object revision;
    }

    @Override
    public String toString() {
        // Also forms the message of a GovernorException, as "type sectionId/id title".
        return type + " " + sectionId + "/" + id + " " + title;
    }
}
