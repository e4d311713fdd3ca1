// Stand-in for the game's client, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The one client; its constructor opens the window and makes the calling thread the render thread. */
public class Minecraft {
    private static final long TICK = 50_000_000L;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;
    /** What the frame's GUI submits for the GUI renderer. */
    public final GuiRenderState guiRenderState = new GuiRenderState();
    public final GuiRenderer guiRenderer = new GuiRenderer(guiRenderState, new FeatureRenderDispatcher());
    /** The last frame's GUI, with the calls it drew. */
    public GuiGraphicsExtractor frame;
    /** How far the game is into the current tick; the game's loop keeps it. */
    public volatile float partialTick;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final ModelManager modelManager = new ModelManager();
    /** Client resources are the assets/ folders on the classpath, as mods ship them. */
    private final ResourceManager resourceManager = id -> Optional.ofNullable(Minecraft.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(url -> new Resource(url::openStream));
    private final DeltaTracker deltaTracker = runsNormally -> partialTick;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private long lastTick = System.nanoTime() - TICK;

    public Minecraft(File gameDirectory, int width, int height) {
        this.gameDirectory = gameDirectory;
        RenderSystem.initRenderer();
        window = new Window(width, height, "Minecraft");
        options = new Options(gameDirectory);
        options.load();
        gui = new Gui(this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        instance = this;
        resizeGui();
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public boolean isWindowActive() {
        return org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(window.handle(), org.lwjgl.glfw.GLFW.GLFW_FOCUSED) == 1;
    }

    /** Paused while a pausing screen is open. */
    public boolean isPaused() { return gui.screen() != null && gui.screen().isPauseScreen(); }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public FramerateLimitTracker getFramerateLimitTracker() { return framerateLimitTracker; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public PlayerSkinRenderCache playerSkinRenderCache() { return playerSkinRenderCache; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public TextureManager getTextureManager() { return textureManager; }

    public ModelManager getModelManager() { return modelManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    /** Queues the task for the game thread, which runs it in runAllTasks. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /**
     * Applies the GUI scale option to the window (0 picks the largest scale leaving at least 320x240 GUI units)
     * and lays the open screen out again.
     */
    public void resizeGui() {
        int wanted = options.guiScale().get(), scale = 1;
        while (scale != wanted && window.getWidth() / (scale + 1) >= 320 && window.getHeight() / (scale + 1) >= 240) scale++;
        window.setGuiScale(scale);
        if (gui.screen() != null) gui.screen().init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One client tick: the tick events around the open screen's tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (gui.screen() != null) gui.screen().tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the client tick when one is due (20 a second), the queued tasks, then the GUI drawn into the cleared window. */
    public void runTick(boolean advanceGameTime) {
        long now = System.nanoTime();
        if (advanceGameTime && now - lastTick >= TICK) {
            lastTick = now;
            tick();
        }
        partialTick = Math.min(1f, (System.nanoTime() - lastTick) / (float) TICK);
        runAllTasks();
        Arrays.fill(((DataBufferInt) window.frame().getRaster().getDataBuffer()).getData(), 0);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this);
        gui.render(graphics, deltaTracker);
        guiRenderer.render(graphics);
        frame = graphics;
    }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }
}
