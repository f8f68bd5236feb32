package jvrp.problem;

/**
 * Problem type: capacitated vehicle routing with pickup and delivery and time windows.
 */
public class CVRPPDTW {
}
