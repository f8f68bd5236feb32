package jvrp.util;

/**
 * Interface for a random generator.
 */
public interface IRandomGenerator {
    
    /**
     * Generate a random int between 0 and bound (exclusive)
     * 
     * @param bound (maximum ceiling of random number)
     * 
     * @return random int
     */
    public int nextInt(int bound);
    
    /**
     * Generate a random double between 0.0 and 1.0 (exclusive)
     * 
     * @return random double
     */
    public double nextDouble();
    
}
