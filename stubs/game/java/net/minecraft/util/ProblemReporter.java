// Stand-in for the game's problem reporter, written from this project's calls.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
