// Stand-in for the game's GUI graphics, written from this project's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One frame's GUI drawing: it paints textures, fills and text into the window's frame (GUI units times the GUI
 * scale, through the pose) and notes each call in {@link #drawn}, in window pixels. Items and pictures in pictures
 * go to the game's GUI render state, which the GUI renderer draws after the frame is extracted.
 */
public class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();
    private final Minecraft minecraft;
    private final Graphics2D canvas;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final GuiRenderState renderState;

    /** Starts the frame with an empty GUI render state. */
    public GuiGraphicsExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
        canvas = minecraft.getWindow().frame().createGraphics();
        renderState = minecraft.guiRenderState;
        renderState.submitted.clear();
    }

    public Matrix3x2fStack pose() { return pose; }

    private AffineTransform device() {
        AffineTransform t = AffineTransform.getScaleInstance(minecraft.getWindow().getGuiScale(), minecraft.getWindow().getGuiScale());
        t.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        return t;
    }

    private Graphics2D canvas() {
        canvas.setTransform(new AffineTransform());
        canvas.setClip(scissors.peek());
        canvas.setTransform(device());
        return canvas;
    }

    private String at(int x0, int y0, int x1, int y1) {
        Rectangle r = device().createTransformedShape(new Rectangle(x0, y0, x1 - x0, y1 - y0)).getBounds();
        return r.x + "," + r.y + " " + r.width + "x" + r.height;
    }

    /** Notes a call the GUI renderer drew, at (x0, y0)-(x1, y1) under the pose. */
    public void note(String what, Matrix3x2fc pose, int x0, int y0, int x1, int y1, String after) {
        pose().pushMatrix().set(pose);
        drawn.add(what + " " + at(x0, y0, x1, y1) + after);
        pose().popMatrix();
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Area area = new Area(device().createTransformedShape(new Rectangle(x0, y0, x1 - x0, y1 - y0)));
        if (!scissors.isEmpty()) area.intersect(new Area(scissors.peek()));
        scissors.push(area);
    }

    public void disableScissor() { scissors.pop(); }

    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, id, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the region (u, v, regionWidth x regionHeight) of a texture of the given size at (x, y, width x height). */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add("blit " + id + " " + at(x, y, x + width, y + height));
        AbstractTexture texture = minecraft.getTextureManager().getTexture(id);
        GpuTexture gpu = texture == null ? null : texture.getTexture();
        if (gpu == null || gpu.isClosed()) return;
        int sx = (int) (u * gpu.getWidth() / textureWidth), sy = (int) (v * gpu.getHeight() / textureHeight);
        int sw = Math.min(regionWidth * gpu.getWidth() / textureWidth, gpu.getWidth() - sx);
        int sh = Math.min(regionHeight * gpu.getHeight() / textureHeight, gpu.getHeight() - sy);
        if (sw <= 0 || sh <= 0) return;
        boolean premultiplied = pipeline == RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA;
        BufferedImage image = new BufferedImage(sw, sh,
                premultiplied ? BufferedImage.TYPE_INT_ARGB_PRE : BufferedImage.TYPE_INT_ARGB);
        ByteBuffer pixels = gpu.pixels();
        for (int row = 0; row < sh; row++)
            for (int col = 0; col < sw; col++) {
                int i = ((sy + row) * gpu.getWidth() + sx + col) * 4;
                image.getRaster().setDataElements(col, row, new int[] {(pixels.get(i + 3) & 255) << 24
                        | (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255});
            }
        // Paints the region onto the window frame at once, while the game only queues the blit in
        // its GUI render state for the GUI renderer to draw later.
        canvas().drawImage(image, x, y, x + width, y + height, 0, 0, sw, sh, null);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
        // Only notes the sprite; nothing is painted on the frame, unlike the game, which draws the
        // sprite's region of its atlas.
        drawn.add("sprite " + sprite.name() + " " + at(x, y, x + width, y + height));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        drawn.add("fill " + Integer.toHexString(top) + " " + at(x0, y0, x1, y1));
        Graphics2D g = canvas();
        g.setPaint(new GradientPaint(0, y0, new Color(top, true), 0, y1, new Color(bottom, true)));
        g.fillRect(x0, y0, x1 - x0, y1 - y0);
    }

    public void text(Font font, String text, int x, int y, int color) {
        drawn.add("text " + text + " " + at(x, y, x, y + font.lineHeight));
        Graphics2D g = canvas();
        g.setColor(new Color(color, true));
        // Uses an AWT sans-serif face sized to lineHeight instead of the game's own glyphs, so
        // text shapes and widths differ from the game's.
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, font.lineHeight));
        g.drawString(text, x, y + font.lineHeight - 1);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        canvas().setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, font.lineHeight));
        text(font, text, x - canvas.getFontMetrics().stringWidth(text) / 2, y, color);
    }

    /** Items are 16 units square at (x, y); the GUI renderer draws them, named by item and count. */
    public void item(ItemStack stack, int x, int y) {
        renderState.addItem(new GuiItemRenderState("item " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount(),
                new Matrix3x2f(pose), x, y, null, null));
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        drawn.add("entity " + state.getClass().getSimpleName() + " " + at(x0, y0, x1, y1));
        renderState.addPicturesInPictureState(new GuiEntityRenderState(state, translation, rotation, cameraRotation,
                x0, y0, x1, y1, scale, null, null));
    }

    /** Later drawing goes above everything drawn so far. */
    public void nextStratum() { drawn.add("stratum"); }
}
