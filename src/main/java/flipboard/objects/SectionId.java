/*
 * Wraps a section id string with value equality, so ids from the table and from the server compare
 * equal.
 */
package flipboard.objects;

/** The id of a section, such as "flipboard". */
public final class SectionId {
    private final String id;

    private SectionId(String id) {
        this.id = id;
    }

    public static SectionId of(String id) {
        return new SectionId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionId && ((SectionId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Gives the raw string, which Section.getId stores in the table.
        return id;
    }
}
