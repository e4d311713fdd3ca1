/*
 * Loads the graphics.js resource next to this class as UTF-8 text and hands it out through
 * script(). The nested holder class delays the read until the first call.
 */
package com.melmetor.browser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class BrowserGraphics {

    private BrowserGraphics() {
    }

    public static String script() {
        return Source.TEXT;
    }

    /**
     * Class initialisation runs read() once, on the first access to TEXT. If it throws, the JVM
     * reports the failure as an initialiser error, and later calls fail as well.
     */
    private static final class Source {

        static final String TEXT =
                read();

        private static String read() {
            try (var in = BrowserGraphics.class.getResourceAsStream("graphics.js")) {
                if (in == null) {
                    throw new IllegalStateException("Missing CBN graphics helper");
                }
                return new String(
                        in.readAllBytes(),
                        StandardCharsets.UTF_8
                );
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
