// Stand-in for Minecraft 1.20.1's Font: a monospace 6-px-per-char, 9-px-high line of text drawn with java.awt; not Mojang's code.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class Font {
    public static final int ADVANCE = 6;
    public static final int LINE_HEIGHT = 9;
    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(9.5f);
    private static final java.awt.Font SYMBOLS = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 1).deriveFont(9.5f);
    private static volatile boolean noFonts;

    public Font() {
    }

    /** width: 6 px per character; '§' and the code after it take no room. */
    public int m_92895_(String text) {
        // Every character is 6 px wide here; the game's font uses each glyph's own width.
        return visible(text).length * ADVANCE;
    }

    /**
     * Draws one line with its top-left at (x, y) in g's user space (GUI pixels; the caller scales).
     * rgb is 0xRRGGBB or 0xAARRGGBB; an alpha of 0 means opaque. The shadow is the colour at 1/4, 1 px down-right.
     */
    public void draw(Graphics2D g, String text, int x, int y, int rgb, boolean shadow) {
        int[] chars = visible(text);
        if (chars.length == 0) {
            return;
        }
        int argb = (rgb & 0xFC000000) == 0 ? rgb | 0xFF000000 : rgb;
        if (shadow) {
            drawChars(g, chars, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        }
        drawChars(g, chars, x, y, argb);
    }

    private static void drawChars(Graphics2D g, int[] chars, int x, int y, int argb) {
        g.setColor(new Color(argb, true));
        if (!noFonts) {
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                for (int i = 0; i < chars.length; i++) {
                    g.setFont(AWT.canDisplay(chars[i]) ? AWT : SYMBOLS);
                    g.drawString(new String(Character.toChars(chars[i])), x + i * ADVANCE, y + 7);
                }
                return;
            } catch (Throwable t) {
                noFonts = true; // no usable system font: fall back to blocks
            }
        }
        for (int i = 0; i < chars.length; i++) {
            if (!Character.isWhitespace(chars[i])) {
                g.fillRect(x + i * ADVANCE, y, ADVANCE - 1, 7);
            }
        }
    }

    private static int[] visible(String text) {
        if (text == null || text.isEmpty()) {
            return new int[0];
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.codePoints().toArray();
    }
}
