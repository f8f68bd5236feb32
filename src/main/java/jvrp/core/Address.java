/*
 * Immutable location of a node: an id, a postal code and x/y coordinates, all fixed at
 * construction.
 */
package jvrp.core;

/**
 * Location of a node: address id, postal code and coordinates.
 */
public class Address {
    private final String id;
    private final String postalCode;
    /**
     * Euclidean uses x and y directly as plane coordinates; JsonAddress fills x from latitude and
     * y from longitude.
     */
    private final double x;
    private final double y;

    public Address(String id, String postalCode, double x, double y) {
        this.id = id;
        this.postalCode = postalCode;
        this.x = x;
        this.y = y;
    }

    public String getId() {
        return id;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
