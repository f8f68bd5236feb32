/*
 * An objectives type for pickup-and-delivery that adds no fields; its constructors forward to
 * Objectives, and deepCopy returns a new instance built through the copy constructor.
 */
package jvrp.encodings.objectives;

import jvrp.core.Objectives;

public class PickupDeliveryObjectives extends Objectives {

	public PickupDeliveryObjectives() {
		super();
	}
	
	public PickupDeliveryObjectives(int numOfVehicles, double distance, double[] load) {
		super(numOfVehicles, distance, load);
	}
	
	public PickupDeliveryObjectives(PickupDeliveryObjectives pickupDeliveryObjectives) {
		super(pickupDeliveryObjectives);
	}

	@Override
	public Objectives deepCopy() {
		return new PickupDeliveryObjectives(this);
	}
}
