/*
 * A service's id and display name; the relogin dialog takes its title from the name.
 */
package flipboard.model;

public class ServiceInfo {
    public String id;
    public String name;
}
