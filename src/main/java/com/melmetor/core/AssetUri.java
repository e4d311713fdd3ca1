package com.melmetor.core;

public record AssetUri(String mount, String path) {
  /**
   * Delegates validation to AssetKey, so mount and path follow the same namespace and segment
   * rules.
   */
  public AssetUri { new AssetKey(mount, path); }
  public static AssetUri parse(String uri) {
    if (uri == null || !uri.startsWith("cbn-assets://")) {
      throw new IllegalArgumentException("Expected cbn-assets URI");
    }
    var rest = uri.substring("cbn-assets://".length());
    int slash = rest.indexOf('/');
    // Requires a non-empty mount before the first slash; the path part is checked by AssetKey.
    if (slash < 1) throw new IllegalArgumentException("Missing CBN asset mount/path");
    return new AssetUri(rest.substring(0, slash), rest.substring(slash + 1));
  }
  @Override public String toString() { return "cbn-assets://" + mount + "/" + path; }
}
