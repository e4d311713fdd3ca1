// Stand-in for the game's random source, written from this project's calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void setSeed(long value) { random.setSeed(value); }

            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
    }

    void setSeed(long seed);

    int nextInt(int bound);
}
