/*
 * Holds only an address id, exposed read-only through getId.
 */
package io.input.problem;

public class JsonAddressID {
    private String id;

    public String getId() {
        return id;
    }
}
