/*
 * Holds one parsed JSON address; convert builds a core Address with lat as x and lon as y.
 */
package io.input.problem;

import jvrp.core.Address;

public class JsonAddress {
    private String id;
    private String postal_code;
    private double lat;
    private double lon;

    public String getId() {
        return id;
    }

    public Address convert() {
        return new Address(id, postal_code, lat, lon);
    }
}
