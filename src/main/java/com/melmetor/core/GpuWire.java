/*
 * Decodes and validates one little-endian binary frame of GPU work into an immutable Packet of
 * textures, commands and outputs, and throws IllegalArgumentException on any malformed input.
 * decode copies the caller's array and passes it to decodeOwnedFrame. That method drives a single
 * Reader through a 40-byte header, then texture records, then clear or draw commands, then output
 * records, and the frame must end exactly there. Reader checks every read against the remaining
 * bytes and keeps a running decoded-memory charge capped at MAX_DECODED, which becomes the
 * packet's admissionBytes. Commands keep copied byte spans, and their accessors read these back
 * through fresh read-only buffers.
 */
package com.melmetor.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

/** Validated GPU command wire decoder. */
public final class GpuWire {

  /**
   * Formats 1 to 3 are accepted. Format 2 has no constant here but is decoded as four bytes per
   * pixel, and format 3 marks a render target that carries no pixel payload.
   */
  private static final int FORMAT_ALPHA = 1, FORMAT_TARGET = 3;
  /**
   * A clear command is stored with layout 0, which is how Command.clear() tells it apart. The two
   * draw layouts differ only in vertex size: 20 or 140 bytes.
   */
  private static final int OP_CLEAR = 0, OP_DRAW = 1, LAYOUT_POSITION_COLOR = 1, LAYOUT_PIPELINED =
      2;
  /**
   * MAX_INDICES bounds each command's vertex and index counts and also the running index total
   * across all commands of one frame.
   */
  public static final int MAX_BYTES = 32 * 1024 * 1024, MAX_DECODED = 64 * 1024 * 1024,
      MAX_TEXTURES = 768, MAX_COMMANDS = 4096, MAX_OUTPUTS = 64,
      MAX_INDICES = 2 * 1024 * 1024;
  /**
   * HEADER is 40 bytes: magic, version and total length as ints, session and sequence as longs,
   * then the texture, command and output counts as ints.
   */
  private static final int MAGIC = 0x474E4243, VERSION = 1, MAX_CLIPS = 8, MAX_DIMENSION = 4096,
      MAX_PIXELS = 8 * 1024 * 1024,
      HEADER = Integer.BYTES * 3 + Long.BYTES * 2 + Integer.BYTES * 3;
  /**
   * Shared by every clear command as its state, vertex and index span.
   */
  private static final byte[] EMPTY = new byte[0];

  /**
   * Within one frame both the whole key and its revision alone must be unique, and the session
   * keeps revisions unique across frames as well.
   */
  public record Key(int id, long revision) {}

  public record Output(long view, long generation, int target, int width, int height) {}

  public static final class Texture {
    private final Key key;
    private final int width, height, format;
    private final byte[] pixels;

    private Texture(Key key, int width, int height, int format, byte[] pixels) {
      this.key = key;
      this.width = width;
      this.height = height;
      this.format = format;
      this.pixels = pixels;
    }

    public Key key() {
      return key;
    }

    public int width() {
      return width;
    }

    public int height() {
      return height;
    }

    public int format() {
      return format;
    }

    public boolean target() {
      return format == FORMAT_TARGET;
    }

    public ByteBuffer pixels() {
      return readonly(pixels);
    }

    /**
     * Targets carry no pixels on the wire but still reserve four bytes per pixel. A 64x32 target
     * reserves 8192 bytes, while a 64x32 alpha texture reserves its 2048-byte payload.
     */
    public long reservationBytes() {
      return target() ? 4L * width * height : pixels.length;
    }

    /**
     * Pixels are compared by value, so a texture redeclared in a later frame matches only if every
     * byte is equal.
     */
    boolean sameContent(Texture other) {
      return key.equals(other.key)
          && width == other.width
          && height == other.height
          && format == other.format
          && Arrays.equals(pixels, other.pixels);
    }
  }

  public static final class Command {
    private final int target, layout, width, height, flags, clipCount, vertexCount, indexCount;
    private final byte[] state, vertices, indices;
    private final int[] samples;

    private Command(
        int target,
        int layout,
        int width,
        int height,
        int flags,
        int clipCount,
        int vertexCount,
        int indexCount,
        byte[] state,
        int[] samples,
        byte[] vertices,
        byte[] indices) {
      this.target = target;
      this.layout = layout;
      this.width = width;
      this.height = height;
      this.flags = flags;
      this.clipCount = clipCount;
      this.vertexCount = vertexCount;
      this.indexCount = indexCount;
      this.state = state;
      this.samples = samples;
      this.vertices = vertices;
      this.indices = indices;
    }

    public boolean clear() {
      return layout == 0;
    }

    public int target() {
      return target;
    }

    public int layout() {
      return layout;
    }

    public int width() {
      return width;
    }

    public int height() {
      return height;
    }

    public int flags() {
      return flags;
    }

    public int clipCount() {
      return clipCount;
    }

    public int vertexCount() {
      return vertexCount;
    }

    public int indexCount() {
      return indexCount;
    }

    /**
     * Clear commands report stride 0. Draw strides are 2 position floats, 1 int and then 2 or 32
     * more floats, at 4 bytes each.
     */
    public int vertexStride() {
      return layout == LAYOUT_POSITION_COLOR ? 20 : layout == LAYOUT_PIPELINED ? 140 : 0;
    }

    /**
     * Units run from 0 to 2, and -1 marks an empty unit. Clear commands hold -1 in all three.
     */
    public int sampledTexture(int unit) {
      return samples[unit];
    }

    public int scissor(int index) {
      range(index, 4);
      // The state span starts with four scissor ints, then 56 floats: 14 transform at byte 16,
      // 14 scalars at 72 and 28 vectors at 128, then the clip count at 240 and from byte 244 the
      // clip blocks of 16 floats (64 bytes).
      return readonly(state).getInt(index * 4);
    }

    public float transform(int index) {
      range(index, 14);
      return readonly(state).getFloat(16 + index * 4);
    }

    public float scalar(int index) {
      range(index, 14);
      return readonly(state).getFloat(72 + index * 4);
    }

    public float vector(int index) {
      range(index, 28);
      return readonly(state).getFloat(128 + index * 4);
    }

    public float clip(int clip, int index) {
      range(clip, clipCount);
      range(index, 16);
      // For example, clip 1, float 2 is read at 244 + 64 + 8 = 316.
      return readonly(state).getFloat(244 + clip * 64 + index * 4);
    }

    public ByteBuffer vertices() {
      return readonly(vertices);
    }

    public ByteBuffer indices() {
      return readonly(indices);
    }
  }

  public static final class Packet {
    private final long session, sequence;
    private final long admissionBytes;
    private final List<Texture> textures;
    private final List<Command> commands;
    private final List<Output> outputs;

    private Packet(
        long session,
        long sequence,
        long admissionBytes,
        List<Texture> textures,
        List<Command> commands,
        List<Output> outputs) {
      this.session = session;
      this.sequence = sequence;
      this.admissionBytes = admissionBytes;
      // The lists are copied into unmodifiable lists, so later changes to the decoder's ArrayLists
      // cannot reach the packet.
      this.textures = List.copyOf(textures);
      this.commands = List.copyOf(commands);
      this.outputs = List.copyOf(outputs);
    }

    public long session() {
      return session;
    }

    public long sequence() {
      return sequence;
    }

    public long admissionBytes() {
      return admissionBytes;
    }

    public List<Texture> textures() {
      return textures;
    }

    public List<Command> commands() {
      return commands;
    }

    public List<Output> outputs() {
      return outputs;
    }
  }

  private GpuWire() {}

  /**
   * Each call builds a new view, so callers cannot disturb each other's positions or write into
   * the stored arrays.
   */
  private static ByteBuffer readonly(byte[] array) {
    return ByteBuffer.wrap(array).asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
  }

  private static void range(int index, int length) {
    if (index < 0 || index >= length) throw new IndexOutOfBoundsException();
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  /**
   * The pixel cap is exactly met by 4096x2048 (8,388,608 pixels), while 4096x4096 fails. The long
   * cast keeps the product from wrapping.
   */
  private static void dimensions(int width, int height) {
    require(
        width > 0
            && height > 0
            && width <= MAX_DIMENSION
            && height <= MAX_DIMENSION
            && (long) width * height <= MAX_PIXELS,
        "Wire dimensions");
  }

  /**
   * The reader is used once per frame by decodeOwnedFrame, and the decode steps advance its buffer
   * position strictly forward.
   */
  private static final class Reader {
    final byte[] data;
    final ByteBuffer buffer;
    final int base;
    /**
     * This holds the decoded bytes charged so far, and it becomes the packet's admissionBytes.
     */
    long charge;

    Reader(byte[] bytes, int offset, int length) {
      data = bytes;
      base = offset;
      buffer =
          ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The argument is a long so that products such as count times stride are checked before they
     * can wrap, and negative sizes are rejected as well.
     */
    void available(long bytes) {
      require(bytes >= 0 && bytes <= buffer.remaining(), "Truncated wire packet");
    }

    int word() {
      available(Integer.BYTES);
      return buffer.getInt();
    }

    long wide() {
      available(Long.BYTES);
      return buffer.getLong();
    }

    /**
     * Negative words are rejected, so a word with its high bit set cannot become a huge count.
     */
    int count(int maximum) {
      int value = word();
      require(value >= 0 && value <= maximum, "Wire count");
      return value;
    }

    void charge(long bytes) {
      // Comparing against MAX_DECODED - charge, instead of adding first, keeps the sum from
      // overflowing.
      require(bytes >= 0 && bytes <= MAX_DECODED - charge, "Wire decoded-memory budget");
      charge += bytes;
    }

    byte[] bytes(int length) {
      available(length);
      byte[] value = new byte[length];
      buffer.get(value);
      return value;
    }

    /**
     * The whole run is bounds-checked first, then exactly count floats are consumed, and the first
     * NaN or infinity throws.
     */
    void floats(int count) {
      available((long) count * Float.BYTES);
      for (int i = 0; i < count; i++) require(Float.isFinite(buffer.getFloat()), "Wire nonfinite float");
    }

    byte[] span(int position) {
      // The copy runs from a position recorded earlier up to the current read position, so it
      // holds exactly the bytes validated since that mark.
      return Arrays.copyOfRange(data, base + position, base + buffer.position());
    }
  }

  public static Packet decode(byte[] input) {
    require(input != null && input.length >= HEADER && input.length <= MAX_BYTES, "Wire envelope size");
    // Decoding works on a private copy, so the caller may reuse its array at once.
    return decodeOwnedFrame(input.clone(), 0, input.length);
  }

  /**
   * The given array is used directly, without a copy, and texture pixels and spans are copied out
   * of it.
   */
  static Packet decodeOwnedFrame(byte[] owned, int offset, int length) {
    require(
        owned != null
            && offset >= 0
            && length >= HEADER
            && length <= MAX_BYTES
            && offset <= owned.length - length,
        "Wire envelope size");
    Reader reader = new Reader(owned, offset, length);
    require(
        reader.word() == MAGIC && reader.word() == VERSION && reader.word() == length,
        "Wire magic/version/length");
    long session = reader.wide(), sequence = reader.wide();
    require(session != 0 && sequence != 0, "Wire zero identity");
    int textureCount = reader.count(MAX_TEXTURES), commandCount = reader.count(MAX_COMMANDS),
        outputCount = reader.count(MAX_OUTPUTS);
    require(commandCount > 0, "Wire empty commands");
    // Each texture record takes at least 28 bytes (id, revision, four ints), each command at least
    // 8 (op and target) and each output 28. Huge counts therefore fail before any list is sized.
    reader.available(textureCount * 28L + commandCount * 8L + outputCount * 28L);
    // Fixed per-record charges are taken before allocation, so large counts exhaust the budget
    // early.
    reader.charge(textureCount * 64L + commandCount * 512L + outputCount * 32L);
    ArrayList<Texture> textures = new ArrayList<>(textureCount);
    HashSet<Key> keys = new HashSet<>();
    HashSet<Long> revisions = new HashSet<>();
    for (int i = 0; i < textureCount; i++) {
      // The id is read through count, which rejects negatives and anything above 1,000,000. The
      // check below then rejects zero.
      int id = reader.count(1_000_000);
      long revision = reader.wide();
      int width = reader.word(), height = reader.word(), format = reader.word(), size = reader.word();
      require(id > 0 && revision != 0, "Wire resource identity");
      dimensions(width, height);
      require(format >= FORMAT_ALPHA && format <= FORMAT_TARGET, "Wire texture format");
      Key key = new Key(id, revision);
      require(keys.add(key) && revisions.add(revision), "Wire duplicate resource/revision");
      // A 64x32 alpha texture must send 2048 bytes, format 2 must send 8192 bytes and a target
      // must send none.
      long expected = format == FORMAT_TARGET ? 0 : (long) width * height * (format == FORMAT_ALPHA ? 1 : 4);
      require(size == expected, "Wire texture payload");
      reader.available(size);
      reader.charge(size);
      textures.add(new Texture(key, width, height, format, reader.bytes(size)));
    }
    ArrayList<Command> commands = new ArrayList<>(commandCount);
    // used records textures a command draws into or samples. written records draw and clear
    // targets only, which outputs must point at.
    BitSet used = new BitSet(textureCount), written = new BitSet(textureCount);
    long indexWork = 0;
    for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
      int op = reader.word(), target = reader.word();
      require(op == OP_CLEAR || op == OP_DRAW, "Wire opcode");
      // A target is an index into this frame's texture list and must name a format-3 texture.
      require(target >= 0 && target < textureCount && textures.get(target).target(), "Wire target");
      used.set(target);
      written.set(target);
      if (op == OP_CLEAR) {
        commands.add(
            new Command(target, 0, 0, 0, 0, 0, 0, 0, EMPTY, new int[] {-1, -1, -1}, EMPTY, EMPTY));
        continue;
      }
      int layout = reader.word(), width = reader.word(), height = reader.word(), flags = reader.word();
      require(layout == LAYOUT_POSITION_COLOR || layout == LAYOUT_PIPELINED, "Wire layout");
      // Flags span three bits. The bit with value 2 enables the scissor, and when it is clear the
      // scissor words must all be zero.
      require(flags >= 0 && flags <= 7, "Wire flags");
      dimensions(width, height);
      require(
          width <= textures.get(target).width && height <= textures.get(target).height,
          "Wire viewport");

      // This mark starts the state span that the Command accessors read at fixed offsets.
      int mark = reader.buffer.position();
      for (int i = 0; i < 4; i++) require(reader.word() == 0 || (flags & 2) != 0, "Wire disabled scissor must be zero");
      // These are 14 transform, 14 scalar and 28 vector floats, read back by the accessors in that
      // order from the 224 bytes that follow the scissor.
      reader.floats(14 + 14 + 28);
      // The clip count sits at byte 240 of the state span, after the 56 floats.
      int clipCount = reader.count(MAX_CLIPS);
      reader.charge(clipCount * 64L);
      reader.floats(clipCount * 16);
      // The state span is 244 bytes plus 64 per clip, so two clips give 372 bytes.
      byte[] state = reader.span(mark);

      int[] samples = new int[3];
      for (int i = 0; i < 3; i++) {
        int sample = reader.word();
        // A command may not sample its own target. -1 leaves a unit empty.
        require(sample == -1 || (sample >= 0 && sample < textureCount && sample != target), "Wire sampled texture/feedback");
        samples[i] = sample;
        if (sample != -1) used.set(sample);
      }
      int vertexCount = reader.count(MAX_INDICES), indexCount = reader.count(MAX_INDICES);
      // Every vertex must be referenced by some index, which needs vertexCount <= indexCount.
      // Indices come in triples, so 6 indices allow at most 6 vertices. indexWork keeps the frame
      // total within MAX_INDICES.
      require(vertexCount <= indexCount && indexCount % 3 == 0 && indexCount <= MAX_INDICES - indexWork, "Wire index work");
      indexWork += indexCount;
      int stride = layout == LAYOUT_POSITION_COLOR ? 20 : 140;
      reader.available((long) vertexCount * stride + (long) indexCount * 4);
      // Vertices are charged at 140 bytes each whatever the layout, which is more than their wire
      // size for the 20-byte layout.
      reader.charge(vertexCount * 140L + indexCount * 4L);
      mark = reader.buffer.position();
      for (int i = 0; i < vertexCount; i++) {
        reader.floats(2);
        // The int between the position floats and the remaining floats is consumed without any
        // check.
        reader.word();
        reader.floats(layout == LAYOUT_POSITION_COLOR ? 2 : 32);
      }
      byte[] vertices = reader.span(mark);
      mark = reader.buffer.position();
      BitSet referenced = new BitSet(vertexCount);
      for (int i = 0; i < indexCount; i++) {
        int index = reader.word();
        require(index >= 0 && index < vertexCount, "Wire index bounds");
        referenced.set(index);
      }
      // This rejects vertices no index refers to. With 4 vertices and indices 0,1,2,0,2,2, vertex
      // 3 is unreferenced and the frame fails.
      require(referenced.cardinality() == vertexCount, "Wire unused vertex payload");
      byte[] indices = reader.span(mark);
      commands.add(
          new Command(target, layout, width, height, flags, clipCount, vertexCount, indexCount, state, samples, vertices, indices));
    }
    // Each declared texture must be drawn into, cleared or sampled by at least one command.
    require(used.cardinality() == textureCount, "Wire unused texture payload");
    ArrayList<Output> outputs = new ArrayList<>(outputCount);
    HashSet<Long> views = new HashSet<>();
    for (int i = 0; i < outputCount; i++) {
      long view = reader.wide(), generation = reader.wide();
      int target = reader.word(), width = reader.word(), height = reader.word();
      require(view > 0 && view <= 1_000_000 && generation > 0 && generation <= 1_000_000 && views.add(view), "Wire output identity");
      // An output may only name a texture that some command drew into or cleared.
      require(target >= 0 && target < textureCount && written.get(target), "Wire output not written");
      dimensions(width, height);
      require(width <= textures.get(target).width && height <= textures.get(target).height, "Wire output dimensions");
      outputs.add(new Output(view, generation, target, width, height));
    }
    // A frame with bytes left over after the last output is rejected.
    require(!reader.buffer.hasRemaining(), "Wire trailing bytes");
    return new Packet(session, sequence, reader.charge, textures, commands, outputs);
  }
}
