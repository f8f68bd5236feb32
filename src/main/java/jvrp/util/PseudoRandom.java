package jvrp.util;

/**
 * Class representing a random generator. A random generator object is useful
 * for generating the same sequence of pseudo-random numbers in different runs
 * of a algorithm.
 */
public class PseudoRandom {
    
    /** Random number generation object */
    private static IRandomGenerator random = null;
    
    /** Default generator */
    private static RandomGenerator defaultGenerator = new RandomGenerator();
    
    private PseudoRandom() {
        if (random == null)
        	random = new RandomGenerator();
    }
    
    public static void setRandomGenerator( IRandomGenerator generator ) { 
        random = generator;
    }
    
    /**
     * Return a random int between 0 and Integer.MAX_VALUE
     * 
     * @return integer between 0 and Integer.MAX_VALUE
     */
    public static int randInt() {
        if (random == null)
            random = defaultGenerator;
    	return random.nextInt(Integer.MAX_VALUE);    		
    }
    
    /**
     * Returns a random double between 0.0 and 1.0
     * 
     * @return double between 0.0 and 1.0
     */
    public static double randDouble() {
    	if (random == null)
            random = defaultGenerator;
    	return random.nextDouble();
    }
    
    /**
     * Return random int between minBound (inclusive) and maxBound (exclusive)
     * 
     * @param minBound
     * @param maxBound
     * @return random int between minBound (inclusive) and maxBound (exclusive)
     */
    public static int randInt(int minBound, int maxBound) {
    	if (random == null) 
            random = defaultGenerator;
    	return minBound + random.nextInt(maxBound - minBound);
    }
    
    /**
     * Return random double between minBound (inclusive) and maxBound (exclusive)
     * 
     * @param minBound
     * @param maxBound
     * @return random double between minBound (inclusive) and maxBound (exclusive)
     */
    public static double randDouble(double minBound, double maxBound) {        
    	if (random == null) 
            random = defaultGenerator;
    	return minBound + (random.nextDouble() * (maxBound - minBound));
    }
}
