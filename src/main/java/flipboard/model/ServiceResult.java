/*
 * Bound from a reply's first map; RetryingRequest reports success, or else errormessage, from it.
 */
package flipboard.model;

import flipboard.service.Account;

/** The reply to a service request such as a login. */
public class ServiceResult {
    public boolean success;
    public String errormessage;
    public Account account;
}
