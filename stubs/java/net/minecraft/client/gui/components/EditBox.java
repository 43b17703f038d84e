// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field typed into at its end; not Mojang's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Keeps one line of text with no cursor, so typed characters always append at the end and
 * backspace is the only editing key, unlike vanilla's EditBox, which inserts at a cursor and also
 * handles arrows, delete, home, end and clipboard keys.
 */
public class EditBox implements GuiEventListener, Renderable {
    private static final int KEY_BACKSPACE = 259;
    private final Font font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    private String value = "";
    private int maxLength = 32;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMaxLength: also cuts the current value to it. */
    public void m_94199_(int maxLength) {
        this.maxLength = Math.max(0, maxLength);
        if (value.length() > this.maxLength) {
            value = value.substring(0, this.maxLength);
        }
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    /** setValue: cut to the max length. */
    public void m_94144_(String text) {
        String v = text == null ? "" : text;
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public boolean m_5953_(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /** A click inside focuses the box and is taken; a click outside unfocuses it. */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean inside = m_5953_(mx, my);
        focused = inside;
        return inside;
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        if (!focused || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            value += c;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (!focused || key != KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
        return true;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** Draws at the box's own position; the text's tail is shown when it is wider than the box. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        int room = width - 8 - (focused ? font.m_92895_("_") : 0);
        String shown = value;
        // Drops leading characters until the rest fits, where vanilla scrolls to keep its cursor
        // in view.
        while (!shown.isEmpty() && font.m_92895_(shown) > room) {
            shown = shown.substring(1);
        }
        int ty = y + (height - 8) / 2;
        int end = graphics.m_280056_(font, shown, x + 4, ty, 0xE0E0E0, true);
        if (focused) {
            graphics.m_280056_(font, "_", end, ty, 0xE0E0E0, true);
        }
    }
}
