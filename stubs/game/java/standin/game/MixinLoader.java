// Stand-in for the mod loader's class loading: it applies the mods' mixins, as the loader does, with the Mixin library.
package standin.game;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The class loader of the stand-in game and of its tests, named with -Djava.system.class.loader: it defines every
 * class of the class path itself, passed through the transformer that applies cbn.mixins.json, and leaves the JDK,
 * Mixin, ASM and itself to its parent. The Mixin service and property service below are registered in
 * stubs/game/resources/META-INF/services, which comes before the Mixin jar on the class path.
 */
public final class MixinLoader extends URLClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", MixinLoader.class.getName());
    private static MixinLoader instance;
    private IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    public MixinLoader(ClassLoader parent) {
        super(classPath(), parent);
        instance = this;
    }

    private static URL[] classPath() {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        try {
            for (int i = 0; i < entries.length; i++) urls[i] = new File(entries[i]).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return urls;
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_FIRST.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            // What the class path does not hold (the JDK's other packages) comes from the parent.
            if (type == null) type = findResource(name.replace('.', '/') + ".class") == null ? getParent().loadClass(name) : findClass(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** Defines the class from the class path after the mixins targeting it are applied. */
    @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = bytes(name);
        if (bytes == null) throw new ClassNotFoundException(name);
        bytes = transformer().transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    private byte[] bytes(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Starts Mixin with the first class the loader defines: the client side, the mods' configuration, the default phase. */
    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            Mixins.addConfiguration("cbn.mixins.json");
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Service service = Service.started;
            service.phases.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = service.factory.createTransformer();
        }
        return transformer;
    }

    /** The Mixin service of the stand-in game: classes and their bytes come from the loader above. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
        private static Service started;
        private IMixinTransformerFactory factory;
        private IConsumer<MixinEnvironment.Phase> phases;

        public Service() { started = this; }

        @Override public String getName() { return "stand-in game"; }

        @Override public boolean isValid() { return instance != null; }

        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory offered) factory = offered;
            super.offer(internal);
        }

        @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
            super.wire(phase, consumer);
            phases = consumer;
        }

        /** Mixin's default logger drops what it is given; the game's console shows it. */
        @Override protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }

        @Override public IClassProvider getClassProvider() { return this; }

        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }

        @Override public ITransformerProvider getTransformerProvider() { return null; }

        @Override public IClassTracker getClassTracker() { return this; }

        @Override public IMixinAuditTrail getAuditTrail() { return null; }

        @Override public Collection<String> getPlatformAgents() { return List.of(); }

        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

        @Override public InputStream getResourceAsStream(String name) { return instance.getResourceAsStream(name); }

        @Override public URL[] getClassPath() { return instance.getURLs(); }

        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, instance); }

        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, instance);
        }

        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, instance.getParent());
        }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }

        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        /**
         * The class's bytes as they are on the class path, or the JDK's; this Mixin's ASM reads class files up to
         * Java 22, so a newer JDK's own are handed to it marked as that version.
         */
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
            String path = name.replace('.', '/') + ".class";
            byte[] bytes;
            try (InputStream in = instance.getResourceAsStream(path)) {
                if (in == null) throw new ClassNotFoundException(name);
                bytes = in.readAllBytes();
            }
            if (instance.findResource(path) == null && (bytes[6] << 8 | bytes[7] & 255) > 66) {
                bytes[6] = 0;
                bytes[7] = 66;
            }
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, flags);
            return node;
        }

        @Override public void registerInvalidClass(String name) { }

        @Override public boolean isClassLoaded(String name) { return instance.findLoadedClass(name) != null; }

        @Override public String getClassRestrictions(String name) { return ""; }
    }

    /** Mixin's global properties, kept for the life of the game. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey { }

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }

        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }
}
