package jvrp.util.mapService;

/**
 * Stand-in for the Google Maps distance service, which needs an account and
 * can't be reached here: it gives straight-line costs as Euclidean does, but
 * keeps its own class, so that the operators treat its costs as asymmetric.
 */
public class GoogleMap extends Euclidean {
}
