/*
 * Builds an anti-aliased triangle mesh for a rounded rectangle: coverage is 1 inside and falls to
 * 0 across a band one pixel wide around the edge. build traces two matching outlines, one inset
 * and one outset by half a pixel. It fans the inner outline from the centre and stitches the two
 * outlines together with pairs of triangles. Every triangle is clipped to the 0..16 square and
 * flattened into floats, three per vertex (x, y, coverage), which the accessors read by vertex
 * index.
 */
package com.melmetor.core;

import java.util.ArrayList;
import java.util.List;

/** Rounded rectangle with continuous coverage on the boundary. */
public final class RoundedItemMesh {
  /**
   * Values must be finite and within ±1,000,000; the radius must fit half the shorter side, the
   * shorter side must span at least 2 pixels, and 16 * pixelsPerUnit must not exceed 4096, so
   * pixelsPerUnit is at most 256.
   */
  public record Shape(double x, double y, double width, double height, double radius, double pixelsPerUnit) {
    public Shape {
      for (double v : new double[] {x, y, width, height, radius, pixelsPerUnit})
        if (!Double.isFinite(v) || Math.abs(v) > 1_000_000) throw new IllegalArgumentException("Invalid rounded mask");
      if (width <= 0 || height <= 0 || radius <= 0 || radius > Math.min(width, height) / 2 || pixelsPerUnit <= 0
          || Math.min(width, height) * pixelsPerUnit < 2 || 16 * pixelsPerUnit > 4096) {
        throw new IllegalArgumentException("Rounded mask outside supported size");
      }
    }
  }

  private final float[] data;
  private RoundedItemMesh(float[] data) { this.data = data; }
  public int vertices() { return data.length / 3; }
  public float x(int i) { return data[i * 3]; }
  public float y(int i) { return data[i * 3 + 1]; }
  public float coverage(int i) { return data[i * 3 + 2]; }

  public static RoundedItemMesh build(Shape s) {
    // Half a pixel in shape units; at 4 pixels per unit this is 0.125.
    double aa = 0.5 / s.pixelsPerUnit;
    // Arc segments per corner grow with the square root of the radius in pixels, clamped to 4..64;
    // radius 2 at 4 pixels per unit gives ceil(π/2 * sqrt(10)) = 5.
    int segments = Math.max(4, Math.min(64, (int) Math.ceil((Math.PI / 2) * Math.sqrt((s.radius * s.pixelsPerUnit) / 0.8))));
    // A negative offset moves the edges inward, so the inner outline carries coverage 1 and the
    // outer one coverage 0; both have 4 * (segments + 1) points, so index i pairs them up.
    List<Vertex> inner = boundary(s, -aa, 1, segments);
    List<Vertex> outer = boundary(s, aa, 0, segments);
    ArrayList<Float> data = new ArrayList<>();
    Vertex center = new Vertex(s.x + s.width / 2, s.y + s.height / 2, 1);
    for (int i = 0; i < inner.size(); i++) {
      int j = (i + 1) % inner.size();
      triangle(data, center, inner.get(i), inner.get(j));
      triangle(data, inner.get(i), outer.get(i), outer.get(j));
      triangle(data, inner.get(i), outer.get(j), inner.get(j));
    }
    // The limit counts floats, so it allows 20,000 vertices.
    if (data.size() > 60_000) throw new IllegalStateException("Rounded mesh exceeded vertex budget");
    float[] flat = new float[data.size()];
    for (int i = 0; i < flat.length; i++) flat[i] = data.get(i);
    return new RoundedItemMesh(flat);
  }

  /**
   * Points run through the corners in the order top-left, bottom-left, bottom-right, top-right (y
   * grows downward), with segments + 1 points per arc; consecutive arcs are joined by straight
   * edges.
   */
  private static List<Vertex> boundary(Shape s, double offset, double coverage, int segments) {
    double l = s.x - offset;
    double t = s.y - offset;
    double r = s.x + s.width + offset;
    double b = s.y + s.height + offset;
    // Offsetting the edges also offsets the radius, which keeps the corners concentric; radius 2
    // with a 0.125 offset gives 2.125 outside and 1.875 inside, clamped to between 0 and half the
    // offset box.
    double radius = Math.max(0, Math.min(s.radius + offset, Math.min(r - l, b - t) / 2));
    ArrayList<Vertex> result = new ArrayList<>();
    for (int corner = 0; corner < 4; corner++) {
      double cx = corner < 2 ? l + radius : r - radius;
      double cy = corner == 0 || corner == 3 ? t + radius : b - radius;
      double start = switch (corner) {
        case 0 -> Math.PI * 1.5;
        case 1 -> Math.PI;
        case 2 -> Math.PI / 2;
        default -> 0;
      };
      for (int i = 0; i <= segments; i++) {
        double angle = start - i * (Math.PI / 2) / segments;
        result.add(new Vertex(cx + Math.cos(angle) * radius, cy + Math.sin(angle) * radius, coverage));
      }
    }
    return result;
  }

  private static void triangle(ArrayList<Float> out, Vertex a, Vertex b, Vertex c) {
    List<Vertex> polygon = List.of(a, b, c);
    // Sutherland–Hodgman clipping against each side of the 0..16 square in turn; clipping stops
    // early once the polygon is empty.
    for (int side = 0; side < 4 && !polygon.isEmpty(); side++) polygon = clip(polygon, side);
    for (int i = 1; i + 1 < polygon.size(); i++) {
      Vertex p = polygon.get(0);
      Vertex q = polygon.get(i);
      Vertex r = polygon.get(i + 1);
      // The clipped polygon is fanned from its first point, and slivers with near-zero area are
      // skipped.
      if (Math.abs((q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x)) < 1e-10) continue;
      // Each triangle is written as four vertices, the last one repeated.
      emit(out, p); emit(out, q); emit(out, r); emit(out, r);
    }
  }

  /**
   * Signed distance to one side of the 0..16 square; it is zero or more inside.
   */
  private static double distance(Vertex v, int side) {
    return switch (side) {
      case 0 -> v.x;
      case 1 -> 16 - v.x;
      case 2 -> v.y;
      default -> 16 - v.y;
    };
  }

  private static List<Vertex> clip(List<Vertex> in, int side) {
    ArrayList<Vertex> out = new ArrayList<>();
    Vertex previous = in.get(in.size() - 1);
    double dp = distance(previous, side);
    for (Vertex current : in) {
      double dc = distance(current, side);
      // When an edge crosses the side, a point is inserted at t = dp / (dp - dc), which also
      // blends coverage; dp 2 and dc -1 give t = 2/3.
      if ((dp >= 0) != (dc >= 0)) out.add(previous.lerp(current, dp / (dp - dc)));
      if (dc >= 0) out.add(current);
      previous = current;
      dp = dc;
    }
    return out;
  }

  private static void emit(ArrayList<Float> out, Vertex v) {
    // Clamping absorbs rounding left over from interpolation, keeping positions in 0..16 and
    // coverage in 0..1.
    out.add((float) Math.max(0, Math.min(16, v.x)));
    out.add((float) Math.max(0, Math.min(16, v.y)));
    out.add((float) Math.max(0, Math.min(1, v.coverage)));
  }

  private record Vertex(double x, double y, double coverage) {
    Vertex lerp(Vertex other, double t) { return new Vertex(x + (other.x - x) * t, y + (other.y - y) * t, coverage + (other.coverage - coverage) * t); }
  }
}
