/*
 * Lets any thread queue named commands with string payloads into a fixed-capacity queue, while
 * only the thread that created the mailbox may drain them. offer returns false for names outside
 * the allowed set, for payloads over 16,384 characters and when the queue is full. drain hands up
 * to budget commands to the handler, oldest first, and returns how many it processed.
 */
package com.melmetor.core;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Consumer;

/** Bounded command mailbox delivered only on its owning game thread. */
public final class BrowserCommands {
  public record Command(String name, String payload) {}
  private final Set<String> allowed;
  /**
   * Captured at construction, so the mailbox must be created on the thread that will call drain.
   */
  private final Thread owner = Thread.currentThread();
  private final ArrayBlockingQueue<Command> queue;

  public BrowserCommands(Set<String> allowed, int capacity) {
    this.allowed = Set.copyOf(allowed);
    if (capacity < 1 || capacity > 1024) throw new IllegalArgumentException("Invalid command capacity");
    queue = new ArrayBlockingQueue<>(capacity);
  }

  public boolean offer(String name, String payload) {
    Objects.requireNonNull(payload);
    if (name == null || !allowed.contains(name) || payload.length() > 16 * 1024) return false;
    return queue.offer(new Command(name, payload));
  }

  public int drain(int budget, Consumer<Command> handler) {
    if (Thread.currentThread() != owner) throw new IllegalStateException("Dispatch CBN commands on their owning game thread");
    if (budget < 0 || budget > 1024) throw new IllegalArgumentException("Invalid dispatch budget");
    Objects.requireNonNull(handler);
    int count = 0;
    // Stops at the budget or as soon as the queue is empty, so a budget of 0 processes nothing.
    while (count < budget) {
      Command command = queue.poll();
      if (command == null) break;
      handler.accept(command);
      count++;
    }
    return count;
  }
}
