/*
 * A user's profile as UserParser binds it: account, name and the requested fields.
 */
package flipboard.model;

import flipboard.service.Account;

public class UserProfile extends BaseModel {
    public Account account;
    public String name;
    public String fields;

    public String getFields() {
        return fields;
    }
}
