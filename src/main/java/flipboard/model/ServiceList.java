/*
 * A list of ServiceInfo entries bound from one JSON reply.
 */
package flipboard.model;

import java.util.List;

/** The content of services.json. */
public class ServiceList {
    public List<ServiceInfo> services;
}
