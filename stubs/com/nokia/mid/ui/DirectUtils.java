/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Only what the game calls: a mutable image filled with one colour (the emulator's mutable images
 * are opaque, so the alpha byte is dropped).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
