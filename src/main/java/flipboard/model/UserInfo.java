/*
 * Bound from a userInfo reply; User.sync hands its accounts and sections to updateState and keeps
 * revision.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.JsonMap;
import flipboard.service.Account;

/** The reply to a userInfo request. */
public class UserInfo {
    public List<Account> myServices;
    public int revision;
    /** The section entries of the TOC pages; null when the reply had none. */
    public List<JsonMap> tocSections;

    /**
     * Joins each page's "sections" list in page order and skips pages without one, so no sections
     * at all gives an empty list.
     */
    public void setTocSections(List pages) {
        tocSections = new ArrayList<>();
        for (Object page : pages) {
            Object sections = ((JsonMap) page).valueAt("sections");
            if (sections != null) {
                tocSections.addAll((List<JsonMap>) sections);
            }
        }
    }
}
