/*
 * Holds a list of search strings; the manager keeps one as popularSearches.
 */
package flipboard.model;

import java.util.List;

public class PopularSearches {
    public List<String> searches;
}
