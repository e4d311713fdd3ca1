// Stand-in for the game's resource, written from this project's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> stream;

    public Resource(IoSupplier<InputStream> stream) { this.stream = stream; }

    public InputStream open() throws IOException { return stream.get(); }

    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
