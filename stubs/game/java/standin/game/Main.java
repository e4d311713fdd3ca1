// Stand-in for the game's launcher, its mod loader and its main loop: the host's part and no more.
package standin.game;

import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Boots the stand-in game with its window, constructs each mod as the loader does, then runs client
 * ticks (20 a second) and frames (60 a second) while it takes the player's input as lines on
 * standard input; what the mods log and what each frame draws is printed.
 */
public final class Main {
    /** The @Mod classes on this class path, as the loader finds them. */
    private static final List<String> MODS = List.of("com.melmetor.neoforge.CbnMod", "com.example.cbnexample.ExampleMod");
    private static final long FRAME = 16_666_667L;
    private static final String HELP = """
            commands: key K | press K | release K  (K a GLFW key name such as k, enter, escape, with ctrl+ shift+ alt+)
                      type TEXT | clipboard TEXT | move X Y | click X Y [BUTTON] | scroll X Y DY  (GUI coordinates)
                      frames N | until TEXT  (frames until a drawn call holds TEXT, at most 3600)
                      png FILE [TEXTURE, cbn:screen unless named] | quit""";

    private final Minecraft mc;
    private List<String> drawn = List.of();
    private Screen shown;
    private String awaited;

    private Main(Minecraft mc) { this.mc = mc; }

    public static void main(String[] args) throws Exception {
        // The mods log through slf4j-simple; its lines go to standard output beside the game's own.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        File gameDirectory = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("cbn-game").toFile();
        gameDirectory.mkdirs();
        Main game = start(gameDirectory);
        System.out.println(HELP);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
            }
            // The end of the input ends the game once the lines before it are done.
            input.add("quit");
        }, "standard input");
        reader.setDaemon(true);
        reader.start();
        game.run(input);
        System.exit(0);
    }

    /** Opens the 1280x720 window in the game directory and loads the mods. */
    public static Main start(File gameDirectory) throws ReflectiveOperationException {
        if (!(Main.class.getClassLoader() instanceof MixinLoader))
            throw new IllegalStateException("The game starts with -Djava.system.class.loader=standin.game.MixinLoader, which applies the mods' mixins");
        Main game = new Main(new Minecraft(gameDirectory, 1280, 720));
        // LWJGL has read the platform at GLFW's start; the runtime stand-in is shown the one it stands in for.
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
        for (String name : MODS) game.load(Class.forName(name));
        System.out.println("[game] window 1280x720, GUI scale " + game.mc.getWindow().getGuiScale() + "; game directory " + gameDirectory);
        return game;
    }

    public Minecraft minecraft() { return mc; }

    /** Constructs the mod with its own event bus, then posts the registration events on that bus. */
    private void load(Class<?> type) throws ReflectiveOperationException {
        Mod mod = type.getAnnotation(Mod.class);
        if (!Arrays.asList(mod.dist()).contains(Dist.CLIENT)) return;
        IEventBus modBus = BusBuilder.builder().build();
        Constructor<?> constructor = type.getConstructors()[0];
        // The game's loader can also pass a constructor the mod container and the Dist. Here only
        // a no-argument constructor or one taking the event bus works.
        constructor.newInstance(constructor.getParameterCount() == 0 ? new Object[0] : new Object[] {modBus});
        List<KeyMapping> keys = new ArrayList<>();
        modBus.post(new RegisterKeyMappingsEvent(keys));
        modBus.post(new RegisterGuiLayersEvent(mc.gui.layers));
        System.out.println("[game] loaded mod " + mod.value() + " (" + type.getName() + ")"
                + (keys.isEmpty() ? "" : ", keys " + keys.stream().map(KeyMapping::getName).toList()));
    }

    /** Runs frames, taking one typed command a frame, until the game stops. */
    public void run(BlockingQueue<String> input) throws InterruptedException {
        int waiting = 0;
        while (mc.isRunning()) {
            long start = System.nanoTime();
            mc.runTick(true);
            shown();
            // One command a frame; "frames N" lets N frames pass before the next, "until" fewer.
            if (awaited != null && String.join("\n", drawn).contains(awaited)) waiting = 0;
            String line;
            if (waiting > 0) waiting--;
            else if ((line = input.poll()) != null && !line.isBlank()) {
                System.out.println("> " + line);
                try {
                    waiting = command(line.stripLeading());
                } catch (RuntimeException | IOException ex) {
                    System.out.println("[game] " + ex);
                }
            }
            long left = FRAME - (System.nanoTime() - start);
            if (left > 0) Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
        }
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        mc.getWindow().close();
    }

    /** Prints the open screen and the frame's drawn calls when they change. */
    private void shown() {
        Screen screen = mc.gui.screen();
        if (screen != shown) {
            shown = screen;
            System.out.println("[game] screen: " + (screen == null ? "none" : screen.getClass().getName()));
        }
        if (!mc.frame.drawn.equals(drawn)) {
            drawn = List.copyOf(mc.frame.drawn);
            System.out.println("[draw] " + (drawn.isEmpty() ? "nothing" : String.join(" | ", drawn)));
        }
    }

    /** Carries out one typed command; returns the frames to run before the next. */
    private int command(String line) throws IOException {
        awaited = null;
        // Text after the command's first space is kept whole, spaces included.
        String[] words = line.split(" ", 2);
        String text = words.length > 1 ? words[1] : "", arg = text.strip();
        String[] at = arg.split("\\s+");
        long window = mc.getWindow().handle();
        switch (words[0]) {
            case "key" -> { key(arg, GLFW.GLFW_PRESS); key(arg, GLFW.GLFW_RELEASE); }
            case "press" -> key(arg, GLFW.GLFW_PRESS);
            case "release" -> key(arg, GLFW.GLFW_RELEASE);
            case "type" -> text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(window, new CharacterEvent(c, 0)));
            case "clipboard" -> mc.keyboardHandler.setClipboard(text);
            case "move" -> move(at);
            case "click" -> {
                MouseButtonInfo button = new MouseButtonInfo(at.length > 2 ? Integer.parseInt(at[2]) : 0, 0);
                move(at);
                mc.mouseHandler.onButton(window, button, GLFW.GLFW_PRESS);
                mc.mouseHandler.onButton(window, button, GLFW.GLFW_RELEASE);
            }
            case "scroll" -> {
                move(at);
                mc.mouseHandler.onScroll(window, 0, Double.parseDouble(at[2]));
            }
            case "frames" -> { return Integer.parseInt(arg); }
            case "until" -> {
                awaited = arg;
                return 3600;
            }
            case "png" -> png(new File(at[0]), Identifier.parse(at.length > 1 ? at[1] : "cbn:screen"));
            case "quit" -> mc.stop();
            default -> System.out.println(HELP);
        }
        return 0;
    }

    /** The cursor to the GUI coordinates the command starts with, in the window's pixels. */
    private void move(String[] at) {
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(mc.getWindow().handle(), Double.parseDouble(at[0]) * scale, Double.parseDouble(at[1]) * scale);
    }

    /** A key such as "k", "escape" or "ctrl+v", pressed or released in the window. */
    private void key(String name, int action) {
        String[] parts = name.toUpperCase(Locale.ROOT).split("\\+");
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++)
            modifiers |= switch (parts[i]) {
                case "CTRL" -> GLFW.GLFW_MOD_CONTROL;
                case "SHIFT" -> GLFW.GLFW_MOD_SHIFT;
                case "ALT" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("Unknown modifier " + parts[i]);
            };
        int code;
        try {
            code = GLFW.class.getField("GLFW_KEY_" + parts[parts.length - 1]).getInt(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Unknown key " + parts[parts.length - 1]);
        }
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), action, new KeyEvent(code, 0, modifiers));
    }

    /** Writes a registered texture (premultiplied RGBA) as a PNG. */
    private void png(File file, Identifier id) throws IOException {
        AbstractTexture texture = mc.getTextureManager().getTexture(id);
        if (texture == null || texture.getTexture() == null) {
            System.out.println("[game] no texture " + id);
            return;
        }
        GpuTexture gpu = texture.getTexture();
        ByteBuffer pixels = gpu.pixels();
        BufferedImage image = new BufferedImage(gpu.getWidth(), gpu.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
        for (int y = 0; y < gpu.getHeight(); y++)
            for (int x = 0; x < gpu.getWidth(); x++) {
                int i = (y * gpu.getWidth() + x) * 4;
                image.getRaster().setDataElements(x, y, new int[] {(pixels.get(i + 3) & 255) << 24
                        | (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255});
            }
        ImageIO.write(image, "png", file);
        System.out.println("[game] wrote " + id + " (" + gpu.getWidth() + "x" + gpu.getHeight() + ") to " + file.getAbsolutePath());
    }
}
