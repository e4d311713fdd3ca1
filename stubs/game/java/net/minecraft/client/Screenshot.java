// Stand-in for the game's screenshot writer, written from this project's calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public final class Screenshot {
    private Screenshot() {
    }

    /** Writes the window's frame to screenshots/ in the game directory, named by the time. */
    public static void grab(Minecraft minecraft, boolean quiet) {
        File folder = new File(minecraft.gameDirectory, "screenshots");
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(folder, name + ".png");
        for (int n = 2; file.exists(); n++) file = new File(folder, name + "_" + n + ".png");
        try {
            ImageIO.write(minecraft.getWindow().frame(), "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
