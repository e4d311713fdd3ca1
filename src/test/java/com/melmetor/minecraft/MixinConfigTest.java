/*
 * Checks how the mod's mixins are packaged. The mod descriptor must name mod id cbn and the config
 * cbn.mixins.json, and the config's package must be the mixin package. Its common list must be
 * exactly three display accessors. The common and client lists together must equal the top-level
 * class files compiled into that package, 11 in all. Each class file is parsed with ASM to read
 * the targets of its @Mixin annotation, and each target is resolved without being initialised.
 */
package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** The mixin classes are read as files only: the loader refuses to load a class of a mixin package. */
class MixinConfigTest {
    private static final String MIXINS = "com.melmetor.minecraft.mixin";

    private static String text(String resource) throws Exception {
        // The resource is read whole as UTF-8 and the stream is closed when done.
        try (InputStream in = MixinConfigTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Set<String> names(JsonObject config, String side) {
        // A TreeSet makes the comparisons below ignore order and collapse duplicate names.
        Set<String> names = new TreeSet<>();
        config.getAsJsonArray(side).forEach(name -> names.add(name.getAsString()));
        return names;
    }

    @Test
    void modDescriptorNamesTheConfigThatNamesEveryMixinWithExistingTargets() throws Exception {
        // (?s) lets .* span line breaks, so the mod id and the config name can sit on different
        // lines. The mod id line must still come first.
        assertTrue(text("/META-INF/neoforge.mods.toml").matches("(?s).*modId = \"cbn\".*config = \"cbn.mixins.json\".*"));
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                MixinConfigTest.class.getResourceAsStream("/cbn.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(MIXINS, config.get("package").getAsString());
        // The display accessors apply on both sides; everything else is client only.
        assertEquals(Set.of("CbnBlockDisplayAccess", "CbnDisplayAccess", "CbnItemDisplayAccess"), names(config, "mixins"));
        // This copies the set, so adding the client names leaves the common set unchanged.
        Set<String> named = new TreeSet<>(names(config, "mixins"));
        named.addAll(names(config, "client"));

        // The package path is resolved beside the config file, under the same classpath root.
        Path folder = Path.of(MixinConfigTest.class.getResource("/cbn.mixins.json").toURI()).resolveSibling(MIXINS.replace('.', '/'));
        Set<String> compiled;
        try (Stream<Path> files = Files.list(folder)) {
            // Names containing "$" belong to nested or anonymous classes, which are left out; the
            // ".class" suffix is stripped to match the config's names.
            compiled = files.map(file -> file.getFileName().toString()).filter(name -> !name.contains("$"))
                    .map(name -> name.replace(".class", "")).collect(Collectors.toCollection(TreeSet::new));
        }
        // This fails both for a listed mixin with no class file and for a compiled mixin that no
        // list names.
        assertEquals(compiled, named);
        assertEquals(11, named.size());

        for (String mixin : named) {
            ClassNode node = new ClassNode();
            try (InputStream in = Files.newInputStream(folder.resolve(mixin + ".class"))) {
                // SKIP_CODE leaves out method bodies, since only the class's annotations are
                // needed.
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            // The annotation is found by its descriptor among the annotations kept only in the
            // class file, and orElseThrow fails the test for a class without it.
            AnnotationNode annotation = node.invisibleAnnotations.stream()
                    .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElseThrow();
            // ASM stores annotation values as flattened name and value pairs, so index 1 is the
            // first element's value, read here as the list of target types.
            @SuppressWarnings("unchecked") List<Type> targets = (List<Type>) annotation.values.get(1);
            assertFalse(targets.isEmpty(), mixin);
            // Passing false loads the target class without running its static initialisers. A
            // missing target throws ClassNotFoundException and fails the test.
            for (Type target : targets) Class.forName(target.getClassName(), false, MixinConfigTest.class.getClassLoader());
        }
    }
}
