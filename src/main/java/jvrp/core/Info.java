/*
 * Abstract per-node record of where a node sits in a solution: route id, position and load vector.
 * Subclasses supply deepCopy. The load array is cloned whenever it is set, so a record set through
 * setLoad, setValues or a constructor does not share the caller's array. getLoad still returns the
 * internal array itself.
 */
package jvrp.core;

/**
 * Auxiliary information of a node in a solution: route, position and load.
 */
public abstract class Info {
    /**
     * -1 means the node is in no route; the candidate helpers in Utils test for exactly that
     * value.
     */
    protected int rID;
    protected int pos;
    protected double[] load;

    public Info() {
    }

    public Info(int rID, int pos, double[] load) {
        setValues(rID, pos, load);
    }

    public Info(Info info) {
        setValues(info.rID, info.pos, info.load);
    }

    public abstract Info deepCopy();

    public int getrID() {
        return rID;
    }

    public void setrID(int rID) {
        this.rID = rID;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void addPos(int delta) {
        this.pos += delta;
    }

    public double[] getLoad() {
        return load;
    }

    public void setLoad(double[] load) {
        this.load = load == null ? null : load.clone();
    }

    public void setValues(int rID, int pos, double[] load) {
        this.rID = rID;
        this.pos = pos;
        setLoad(load);
    }

    @Override
    public String toString() {
        // Sums every load dimension for display, e.g. a load of {2, 3} prints as 5.00; a null load
        // prints 0.00.
        double sumLoad = 0;
        if (this.load != null)
            for (double l : this.load) sumLoad += l;
        return String.format("[rID = %d\tpos = %d\tLoad = %.2f]", this.rID, this.pos, sumLoad);
    }
}
