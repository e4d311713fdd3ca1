/*
 * Validates a namespace and a slash-separated path and maps them to a classpath resource under
 * assets/<namespace>/cbn/.
 */
package com.melmetor.core;

import java.util.Objects;

public record AssetKey(String namespace, String path) {
  public AssetKey {
    Objects.requireNonNull(namespace); Objects.requireNonNull(path);
    if (!namespace.matches("[a-z0-9_-]{1,64}") || path.length() > 512
        || !path.matches("[a-zA-Z0-9_./-]+")) {
      throw new IllegalArgumentException("Invalid CBN asset identifier");
    }
    // The limit of -1 keeps trailing empty segments, so leading, trailing or doubled slashes are
    // rejected, as are . and .. segments.
    for (String segment : path.split("/", -1)) {
      if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
        throw new IllegalArgumentException("Invalid CBN asset path segment");
      }
    }
  }
  public String resourcePath() { return "assets/" + namespace + "/cbn/" + path; }
}
