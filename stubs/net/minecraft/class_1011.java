/*
 * Holds pixels row by row in an int array; PNG reads swap ARGB to ABGR.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's NativeImage (class_1011): an image in memory, pixels packed as ABGR as the game keeps them. */
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage png = ImageIO.read(stream);
        if (png == null) {
            throw new IOException("not an image");
        }
        class_1011 image = new class_1011(png.getWidth(), png.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = png.getRGB(x, y);
                image.method_4305(x, y, argb & 0xFF00FF00 | argb >> 16 & 0xFF | (argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_4315(int x, int y) {
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    /**
     * Does nothing here, unlike the game's image, which frees its native memory on close.
     */
    @Override
    public void close() {
    }
}
