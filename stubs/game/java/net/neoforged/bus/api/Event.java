// Stand-in for NeoForge's event base class, written from this project's calls.
package net.neoforged.bus.api;

public abstract class Event {
}
