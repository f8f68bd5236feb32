package jvrp.encodings.info;

import jvrp.core.Info;

public class PickupDeliveryInfo extends Info {

    public PickupDeliveryInfo() {
    }

    public PickupDeliveryInfo(int rID, int pos, double[] load) {
        super(rID, pos, load);
    }

    /**
     * Copy constructor used by deepCopy; the copying itself is left to the Info copy constructor.
     */
    public PickupDeliveryInfo(Info info) {
        super(info);
    }

    @Override
    public Info deepCopy() {
        // Copying through this class's own constructor keeps the copy's runtime type
        // PickupDeliveryInfo rather than plain Info.
        return new PickupDeliveryInfo(this);
    }

    @Override
    public String toString() {
        return super.toString();
    }   
}
