package com.melmetor.browser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * One looping clip, decoded once by the ffmpeg program its request names into a file of RGBA
 * frames (PAM images, 30 per second) in the request's cache directory. Decoding runs on its own
 * thread and starts the first time the clip is wanted visible; present uploads the frame due for
 * a cursor on the renderer thread.
 */
public final class AnimatedMedia implements AutoCloseable {

    public enum Format {
        /** Left to ffmpeg's own choice of decoder. */
        AUTO,
        /** VP9 in WebM, decoded with libvpx so its alpha plane survives. */
        WEBM_VP9_ALPHA
    }

    public record Request(Path source, Path ffmpeg, Path cache, Format format) {
        public Request {
            Objects.requireNonNull(source);
            Objects.requireNonNull(ffmpeg);
            Objects.requireNonNull(cache);
            Objects.requireNonNull(format);
        }
    }

    /** One viewer's place in the clip: when it started watching and the frame it shows. */
    public static final class Cursor {
        private long start;
        private boolean started;
        private long frame = -1;
    }

    private static final long FRAME_NANOS = 1_000_000_000L / 30;
    // Texture slots take at most 1920x1080 pixels; the decoded file stops growing at 512 MiB.
    private static final long MAX_PIXELS = 1920L * 1080L;
    private static final long MAX_FILE_BYTES = 512L << 20;

    private final Request request;
    private volatile String status = "waiting";
    private Thread decoder;
    private Process process;
    private FileChannel frames;
    private ByteBuffer pixels;
    private int width, height, header;
    private long count;
    private boolean closed;

    public AnimatedMedia(Request request) {
        this.request = Objects.requireNonNull(request);
    }

    /** "waiting", "decoding", "playing", "closed" or "failed: " and the reason. */
    public String status() {
        return status;
    }

    /** The first visible call starts decoding; a hidden clip is never decoded. */
    public synchronized void visible(boolean visible) {
        if (!visible || closed || decoder != null) {
            return;
        }
        status = "decoding";
        decoder = new Thread(this::decode, "CBN animated media");
        decoder.setDaemon(true);
        decoder.start();
    }

    /**
     * Uploads the frame due for cursor into slot; false when nothing new was shown. Renderer
     * thread only.
     */
    public synchronized boolean present(BrowserView view, String slot, Cursor cursor, boolean visible) {
        if (closed || !visible || frames == null) {
            return false;
        }
        long now = System.nanoTime();
        if (!cursor.started) {
            cursor.started = true;
            cursor.start = now;
        }
        long frame = (now - cursor.start) / FRAME_NANOS % count;
        if (frame == cursor.frame) {
            return false;
        }
        try {
            pixels.clear();
            long position = frame * (header + pixels.capacity()) + header;
            while (pixels.hasRemaining()) {
                if (frames.read(pixels, position + pixels.position()) < 0) {
                    throw new IOException("Decoded clip ends early");
                }
            }
        } catch (IOException error) {
            fail(error);
            return false;
        }
        pixels.flip();
        if (!view.pixels(slot, pixels, width, height)) {
            return false;
        }
        cursor.frame = frame;
        return true;
    }

    private void decode() {
        try {
            Path file = decoded();
            FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
            try {
                ByteBuffer head = ByteBuffer.allocate((int) Math.min(256, channel.size()));
                channel.read(head, 0);
                readHeader(new String(head.array(), 0, head.position(), StandardCharsets.US_ASCII));
                long frameBytes = header + 4L * width * height;
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    count = channel.size() / frameBytes;
                    if (count == 0) {
                        throw new IOException("Clip has no frames");
                    }
                    pixels = ByteBuffer.allocateDirect(4 * width * height);
                    frames = channel;
                    channel = null;
                    status = "playing";
                }
            } finally {
                if (channel != null) {
                    channel.close();
                }
            }
        } catch (IOException | InterruptedException | RuntimeException error) {
            fail(error);
        }
    }

    /**
     * The decoded file for this source, its size and modification time and the format; a decode
     * already cached is reused.
     */
    private Path decoded() throws IOException, InterruptedException {
        Path source = request.source();
        if (!Files.isRegularFile(source)) {
            throw new IOException("Clip not found: " + source);
        }
        String key = source.toAbsolutePath().normalize() + "\n" + Files.size(source) + "\n"
                + Files.getLastModifiedTime(source).toMillis() + "\n" + request.format();
        Files.createDirectories(request.cache());
        Path file = request.cache().resolve("media-" + hash(key) + ".pam");
        if (Files.isRegularFile(file)) {
            return file;
        }
        Path partial = Files.createTempFile(request.cache(), "media-", ".part");
        try {
            List<String> command = new ArrayList<>(List.of(
                    request.ffmpeg().toString(), "-nostdin", "-v", "error", "-y"));
            if (request.format() == Format.WEBM_VP9_ALPHA) {
                command.addAll(List.of("-c:v", "libvpx-vp9"));
            }
            command.addAll(List.of("-i", source.toString(), "-vf", "fps=30", "-fs",
                    Long.toString(MAX_FILE_BYTES), "-f", "image2pipe", "-c:v", "pam",
                    "-pix_fmt", "rgba", partial.toString()));
            Process started = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (this) {
                if (closed) {
                    started.destroyForcibly();
                    throw new IOException("Closed");
                }
                process = started;
            }
            // ffmpeg's own messages; only their end is kept for the status.
            String output = new String(started.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            int exit = started.waitFor();
            if (exit != 0) {
                throw new IOException("ffmpeg exited with " + exit + ": "
                        + output.substring(Math.max(0, output.length() - 200)));
            }
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
            return file;
        } finally {
            Files.deleteIfExists(partial);
        }
    }

    /** Reads the first frame's PAM header: its size, and width and height in RGBA pixels. */
    private void readHeader(String text) throws IOException {
        int end = text.indexOf("ENDHDR\n");
        if (!text.startsWith("P7\n") || end < 0) {
            throw new IOException("Decoded clip is not PAM");
        }
        int depth = 0;
        for (String line : text.substring(0, end).split("\n")) {
            String[] field = line.split(" ");
            if (field.length != 2) {
                continue;
            }
            switch (field[0]) {
                case "WIDTH" -> width = Integer.parseInt(field[1]);
                case "HEIGHT" -> height = Integer.parseInt(field[1]);
                case "DEPTH" -> depth = Integer.parseInt(field[1]);
                default -> { }
            }
        }
        if (depth != 4 || width < 1 || height < 1 || (long) width * height > MAX_PIXELS) {
            throw new IOException("Clip must be RGBA within 1920x1080 pixels");
        }
        header = end + "ENDHDR\n".length();
    }

    private void fail(Exception error) {
        synchronized (this) {
            if (closed) {
                return;
            }
            status = "failed: " + (error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 20);
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Stops a decode in progress and releases the frames; idempotent. */
    @Override
    public void close() {
        FileChannel channel;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            status = "closed";
            if (process != null) {
                process.destroyForcibly();
            }
            channel = frames;
            frames = null;
            pixels = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }
}
