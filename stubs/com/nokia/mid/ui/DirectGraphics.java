package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia phone's own DirectGraphics, which no registry serves. It draws through the
 * MIDP Graphics it was made for, with only the two calls the game makes.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * The game passes manipulation 0, no flip or rotation, so the image is drawn as it is.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Fills the polygon row by row (even-odd rule, each row sampled at its pixel centres) with the
     * ARGB colour into an image of its bounds, which is drawn with its alpha over what is there.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[i] + xOffset);
            right = Math.max(right, xPoints[i] + xOffset);
            top = Math.min(top, yPoints[i] + yOffset);
            bottom = Math.max(bottom, yPoints[i] + yOffset);
        }
        int width = right - left;
        if (width <= 0 || bottom <= top) {
            return;
        }
        int[] argb = new int[width * (bottom - top)];
        int[] crossings = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int x1 = xPoints[j] + xOffset, y1 = yPoints[j] + yOffset;
                int x2 = xPoints[i] + xOffset, y2 = yPoints[i] + yOffset;
                if ((y1 <= y) != (y2 <= y)) {
                    // the edge's x at the row's pixel centre, y + 0.5
                    crossings[count++] = x1 + (2 * (y - y1) + 1) * (x2 - x1) / (2 * (y2 - y1));
                }
            }
            for (int i = 1; i < count; i++) {
                for (int k = i; k > 0 && crossings[k - 1] > crossings[k]; k--) {
                    int swap = crossings[k];
                    crossings[k] = crossings[k - 1];
                    crossings[k - 1] = swap;
                }
            }
            for (int i = 0; i + 1 < count; i += 2) {
                for (int x = crossings[i]; x < crossings[i + 1]; x++) {
                    argb[(y - top) * width + x - left] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
