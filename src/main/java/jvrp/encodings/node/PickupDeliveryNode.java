/*
 * A node type for pickup-and-delivery problems that adds no fields of its own. Its constructors
 * forward to Node, and its copy constructor rebuilds a node from another node's id, address,
 * demand arrays and assignment fields. deepCopy goes through that copy constructor, and toString
 * prints the summed demands.
 */
package jvrp.encodings.node;

import jvrp.core.Node;

public class PickupDeliveryNode extends Node {

	public PickupDeliveryNode() {
		super();
	}

	public PickupDeliveryNode(int id, double x, double y, double[] pickup, double[] delivery) {
		super(id, x, y, pickup, delivery);
	}
	
	public PickupDeliveryNode(int id, String postalCode, double x, double y, double[] pickup, double[] delivery) {
		super(id, postalCode, x, y, pickup, delivery);
	}
	
	@SuppressWarnings("CopyConstructorMissesField")
    public PickupDeliveryNode(PickupDeliveryNode pdNode) {
		super(pdNode.idx, pdNode.address.getPostalCode(), pdNode.address.getX(), pdNode.address.getY(),
				pdNode.pickup, pdNode.delivery, pdNode.pickupAt, pdNode.deliveryTo, pdNode.priority, pdNode.allowVehID);
	}

	@Override
	public String toString() {
		double sumPickup = 0.;
		double sumDelivery = 0.;
		// The loop runs over the length of pickup, so delivery must have at least as many entries.
		// With pickup {2, 3} and delivery {1, 0}, it prints pickup = 5.00 and delivery = 1.00.
		for (int i = 0; i < pickup.length; i++) {
			sumPickup += pickup[i];
			sumDelivery += delivery[i];
		}
		return String.format("[id = %d\tx = %.2f\ty = %.2f\tpickup = %.2f\tdelivery = %.2f]", 
				idx, address.getX(), address.getY(), sumPickup, sumDelivery);
	}

	@Override
	public Node deepCopy() {
		return new PickupDeliveryNode(this);
	}	
}
