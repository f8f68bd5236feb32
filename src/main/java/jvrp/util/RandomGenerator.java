package jvrp.util;

import java.util.Random;

/**
 * Default random generator of PseudoRandom: a seeded java.util.Random, so
 * that runs repeat their sequence.
 */
public class RandomGenerator implements IRandomGenerator {

    private final Random random = new Random(1L);

    @Override
    public int nextInt(int bound) {
        return bound <= 0 ? 0 : random.nextInt(bound);
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }
}
