/*
 * Reads a whole asset named by an AssetKey from a class loader, refusing missing resources and
 * anything over 8 MiB.
 */
package com.melmetor.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class ClasspathAssets {
  public static final int MAX_ASSET_BYTES = 8 << 20;
  private final ClassLoader loader;
  public ClasspathAssets(ClassLoader loader) { this.loader = Objects.requireNonNull(loader); }
  public byte[] read(AssetKey key) throws IOException {
    try (InputStream in = loader.getResourceAsStream(key.resourcePath())) {
      if (in == null) throw new IOException("CBN asset not found: " + key.resourcePath());
      // Reading one byte past the limit detects oversized assets without buffering more than
      // MAX_ASSET_BYTES + 1 bytes.
      byte[] data = in.readNBytes(MAX_ASSET_BYTES + 1);
      if (data.length > MAX_ASSET_BYTES) throw new IOException("CBN asset exceeds size limit");
      return data;
    }
  }
}
