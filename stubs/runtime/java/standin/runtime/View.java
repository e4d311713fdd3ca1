package standin.runtime;

import org.htmlunit.BrowserVersion;
import org.htmlunit.ScriptException;
import org.htmlunit.SilentCssErrorHandler;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.JavaScriptEngine;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.htmlunit.javascript.background.JavaScriptJob;
import org.htmlunit.javascript.host.DOMRect;
import org.htmlunit.javascript.host.Window;
import org.htmlunit.javascript.host.event.KeyboardEvent;
import org.htmlunit.javascript.host.event.MouseEvent;
import org.htmlunit.javascript.host.html.HTMLElement;
import org.htmlunit.util.NameValuePair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for one native browser view: an HtmlUnit window holding the page, the files it is
 * served, the pixels last painted (the page's background with its text drawn by Java2D) and the
 * texture slot uploads. Used on one thread at a time, as BrowserView uses its handle.
 */
final class View {
    record Asset(String type, byte[] bytes) {}

    // Keys the page's editing fields act on (backspace, delete, end, home and the arrows).
    private static final Set<Integer> EDITING = Set.of(8, 46, 35, 36, 37, 38, 39, 40);
    private static final Pattern CHANNELS = Pattern.compile("[\\d.]+");
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 16);

    private final WebClient client;
    private final JavaScriptEngine engine;
    private final WebWindow window;
    private final Map<String, Asset> files;
    private final long assetBytes;
    private final Map<String, byte[]> textures = new HashMap<>();
    private int width, height, pointerX, pointerY;
    private double scale = 1;
    private boolean hidden, focused;
    private HtmlPage handled;
    private HtmlElement hovered, pressed;
    private int[] frame;
    private int frameWidth;
    private Rectangle dirty;
    private String painted;
    private long scripts;
    private String evaluating;
    private ScriptException failure;

    View(int width, int height, String entry, Map<String, Asset> files) throws IOException {
        this.files = files;
        assetBytes = entry.startsWith("cbn-assets:") ? files.values().stream().mapToLong(a -> a.bytes().length).sum() : 0;
        client = new WebClient(BrowserVersion.CHROME) {
            @Override public WebResponse loadWebResponse(WebRequest request) throws IOException {
                String protocol = request.getUrl().getProtocol();
                if (protocol.equals("data") || protocol.equals("about")) return super.loadWebResponse(request);
                // Nothing leaves the view: its own files are served and every other address is missing.
                Asset asset = View.this.files.get(request.getUrl().toExternalForm().replaceFirst("[?#].*", ""));
                return new WebResponse(new WebResponseData(asset == null ? new byte[0] : asset.bytes(),
                        asset == null ? 404 : 200, asset == null ? "Not Found" : "OK",
                        List.of(new NameValuePair("Content-Type", asset == null ? "text/plain" : asset.type()))), request, 0);
            }
        };
        // Scripts run on HtmlUnit's engine, which is built on Rhino (the corejs package).
        // Ultralight runs page scripts in JavaScriptCore, so engine-specific behaviour can differ
        // between the two.
        engine = new JavaScriptEngine(client) {
            // No event loop thread: timers run when the view is updated, on the caller's thread.
            @Override public void registerWindowAndMaybeStartEventLoop(WebWindow webWindow) {}
        };
        client.setJavaScriptEngine(engine);
        client.setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
            @Override public void scriptException(HtmlPage page, ScriptException error) {
                // Only a failure of the evaluated script itself fails evaluate; errors of the
                // listeners it reaches stay the page's own, as in a browser.
                if (evaluating != null && String.valueOf(error.getMessage()).contains("(" + evaluating + "#")) failure = error;
            }
        });
        client.setCssErrorHandler(new SilentCssErrorHandler());
        client.setIncorrectnessListener((message, origin) -> {});
        client.getOptions().setThrowExceptionOnScriptError(false);
        client.getOptions().setThrowExceptionOnFailingStatusCode(false);
        client.getOptions().setPrintContentOnFailingStatusCode(false);
        window = client.getCurrentWindow();
        size(width, height, 1);
        client.getPage(window, new WebRequest(URI.create(entry).toURL()));
    }

    long assetBytes() { return assetBytes; }

    private HtmlPage page() {
        if (!(window.getEnclosedPage() instanceof HtmlPage page)) throw new IllegalStateException("CBN view holds no HTML page");
        if (page != handled) {
            page.setElementFromPointHandler((target, x, y) -> hit(target, x, y));
            handled = page;
        }
        return page;
    }

    boolean ready() {
        return window.getEnclosedPage() instanceof HtmlPage page && "complete".equals(page.getReadyState());
    }

    /** The last displayed element whose box holds the CSS point; null outside the view. */
    private HtmlElement hit(HtmlPage page, int x, int y) {
        if (x < 0 || y < 0 || x >= window.getInnerWidth() || y >= window.getInnerHeight()) return null;
        HtmlElement hit = page.getBody();
        if (hit == null) return null;
        for (HtmlElement element : hit.getHtmlElementDescendants()) {
            if (!element.isDisplayed() || !(element.getScriptableObject() instanceof HTMLElement host)) continue;
            DOMRect box = host.getBoundingClientRect();
            if (x >= box.getX() && y >= box.getY() && x < box.getX() + box.getWidth() && y < box.getY() + box.getHeight())
                hit = element;
        }
        return hit;
    }

    String evaluate(String script) {
        HtmlPage page = page();
        evaluating = "cbn-evaluate-" + ++scripts;
        failure = null;
        Object result;
        try { result = page.executeJavaScript(script, evaluating, 1).getJavaScriptResult(); }
        finally { evaluating = null; }
        if (failure != null) throw new IllegalStateException(failure.getMessage(), failure);
        return engine.getContextFactory().call(context -> Context.toString(result));
    }

    /** Script of the view itself (events it raises); errors are the page's own. */
    private void script(String code) { page().executeJavaScript(code); }

    private void size(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        window.setInnerWidth((int) Math.round(width / scale));
        window.setInnerHeight((int) Math.round(height / scale));
    }

    void resize(int width, int height, double scale) {
        size(width, height, scale);
        script("dispatchEvent(new Event('resize'))");
    }

    /** Runs the page's timers that are due, then its animation frame callbacks. */
    void update() {
        long now = System.currentTimeMillis();
        var jobs = window.getJobManager();
        for (int run = 0; run < 1000; run++) {
            JavaScriptJob job = jobs.getEarliestJob();
            if (job == null || job.getTargetExecutionTime() > now) break;
            jobs.runSingleJob(job);
        }
        window.<Window>getScriptableObject().animateAnimationsFrames();
    }

    void hidden(boolean hidden) { this.hidden = hidden; }

    boolean hidden() { return hidden; }

    int width() { return width; }

    int height() { return height; }

    void focus(boolean focused) {
        if (this.focused == focused) return;
        this.focused = focused;
        script("dispatchEvent(new FocusEvent('" + (focused ? "focus" : "blur") + "'))");
    }

    /** kind 0 move, 1 press, 2 release; button 1 left, 2 middle, 3 right (CSS pixels). */
    void mouse(int kind, int x, int y, int button) {
        HtmlElement over = hit(page(), x, y), target = over;
        pointerX = x;
        pointerY = y;
        if (target == null && kind == 2) target = pressed;
        if (target == null) return;
        int which = button == 3 ? MouseEvent.BUTTON_RIGHT : button == 2 ? MouseEvent.BUTTON_MIDDLE : MouseEvent.BUTTON_LEFT;
        if (kind == 0) {
            if (target != hovered) {
                if (hovered != null) hovered.mouseOut(false, false, false, which);
                target.mouseOver(false, false, false, which);
                hovered = target;
            }
            target.mouseMove(false, false, false, which);
        } else if (kind == 1) {
            target.mouseDown(false, false, false, which);
            pressed = target;
        } else if (kind == 2) {
            target.mouseUp(false, false, false, which);
            try {
                // Press and release on one element make a click, which also moves the focus.
                if (over == pressed && which == MouseEvent.BUTTON_LEFT) target.click(false, false, false, false);
            } catch (IOException failed) { throw new UncheckedIOException(failed); }
            pressed = null;
        }
    }

    /** kind 1 key up, 2 key down, 3 text; modifiers 1 alt, 2 ctrl, 4 meta, 8 shift. */
    void key(int kind, int code, int modifiers, String text) {
        HtmlPage page = page();
        HtmlElement target = page.getFocusedElement() instanceof HtmlElement focused ? focused : page.getBody();
        if (target == null) return;
        boolean shift = (modifiers & 8) != 0, ctrl = (modifiers & 2) != 0, alt = (modifiers & 1) != 0;
        String type = kind == 2 ? "keydown" : "keyup";
        try {
            if (kind == 3) {
                for (char typed : text.toCharArray()) target.type(typed);
            } else if (EDITING.contains(code)) {
                // The field's own editing raises the key's down and up events.
                if (kind == 2) target.type(code);
            } else if (code != 0) {
                target.fireEvent(code > 31 && code < 127 ? new KeyboardEvent(target, type, (char) code, shift, ctrl, alt)
                        : new KeyboardEvent(target, type, code, shift, ctrl, alt));
            }
        } catch (IOException failed) { throw new UncheckedIOException(failed); }
    }

    /** Wheel deltas as the native side takes them: positive dy scrolls up. */
    void scroll(int dx, int dy) {
        // HtmlUnit's WheelEvent keeps no deltas of its own, so the event carries them as fields.
        script("(function(t,x,y){var e=new WheelEvent('wheel',{bubbles:true,cancelable:true});e.deltaX=x;e.deltaY=y;"
                + "if(t.dispatchEvent(e))scrollBy(x,y)})(document.elementFromPoint(" + pointerX + "," + pointerY
                + ")||document.body," + -dx + "," + -dy + ")");
    }

    /** Keeps a copy of the slot's latest upload, as the native side holds it for the page. */
    boolean texture(String slot, ByteBuffer rgba, int width, int height) {
        byte[] pixels = new byte[width * height * 4];
        rgba.get(0, pixels);
        textures.put(slot, pixels);
        return true;
    }

    /** Paints the page when what it shows changed; true when a frame is there to read. */
    boolean render(boolean force) {
        if (hidden) return false;
        HtmlPage page = page();
        HtmlElement body = page.getBody();
        DomElement root = page.getDocumentElement();
        int background = body == null ? 0 : color(window.getComputedStyle(body, null).getBackgroundColor());
        if (background >>> 24 == 0 && root != null) background = color(window.getComputedStyle(root, null).getBackgroundColor());
        int ink = body == null ? 0xff000000 : color(window.getComputedStyle(body, null).getColor());
        String text = body == null ? "" : body.asNormalizedText();
        String scene = width + "x" + height + "@" + scale + " " + background + " " + ink + "\n" + text;
        if (!scene.equals(painted)) {
            paint(background, ink, text);
            painted = scene;
        }
        return force || dirty != null;
    }

    /** Paints as render does and tells whether what the page shows changed since the last call. */
    boolean repainted() {
        boolean changed = render(false);
        dirty = null;
        return changed;
    }

    private static int color(String css) {
        Matcher channel = CHANNELS.matcher(css == null ? "" : css);
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!channel.find()) return 0;
            rgb[i] = Math.min(255, (int) Double.parseDouble(channel.group()));
        }
        int alpha = channel.find() ? (int) Math.round(Math.min(1, Double.parseDouble(channel.group())) * 255) : 255;
        return alpha << 24 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    /**
     * Only the background colour and the body's plain text are drawn here, one line per text line
     * in a single fixed font. Ultralight lays out and paints the whole page with its CSS, so these
     * pixels do not match what it would show.
     */
    private void paint(int background, int ink, String text) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(background, true));
        g.fillRect(0, 0, width, height);
        g.setComposite(AlphaComposite.SrcOver);
        g.scale(scale, scale);
        g.setColor(new Color(ink, true));
        g.setFont(FONT);
        FontMetrics metrics = g.getFontMetrics();
        int y = 8 + metrics.getAscent();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) g.drawString(line, 8, y);
            y += metrics.getHeight();
        }
        g.dispose();
        int[] next = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        boolean resized = frame == null || frame.length != next.length || frameWidth != width;
        int left = width, top = height, right = -1, bottom = -1;
        for (int i = 0; i < next.length; i++) {
            if (!resized && frame[i] == next[i]) continue;
            left = Math.min(left, i % width);
            right = Math.max(right, i % width);
            top = Math.min(top, i / width);
            bottom = i / width;
        }
        frame = next;
        frameWidth = width;
        if (right < 0) return;
        Rectangle changed = new Rectangle(left, top, right - left + 1, bottom - top + 1);
        dirty = dirty == null ? changed : dirty.union(changed);
    }

    /** Copies the frame's changed rows into target as RGBA; the area in PixelRect.unpack's layout. */
    long read(ByteBuffer target, boolean force, boolean premultiplied) {
        Rectangle area = force || dirty == null ? new Rectangle(0, 0, width, height) : dirty.intersection(new Rectangle(0, 0, width, height));
        boolean changed = force || dirty != null;
        dirty = null;
        if (!changed || area.isEmpty() || frame == null || frame.length != width * height) return 0;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                int argb = frame[y * width + x], alpha = argb >>> 24, offset = (y * width + x) * 4;
                for (int channel = 0; channel < 3; channel++) {
                    int value = argb >>> 16 - 8 * channel & 0xff;
                    target.put(offset + channel, (byte) (premultiplied ? (value * alpha + 127) / 255 : value));
                }
                target.put(offset + 3, (byte) alpha);
            }
        }
        return area.x | (long) area.y << 16 | (long) area.width << 32 | (long) area.height << 48;
    }

    void close() { client.close(); }
}
