package jvrp.problem;

/**
 * Problem type: capacitated vehicle routing with pickup and delivery.
 */
public class CVRPPD {
}
