// Stand-in for Minecraft's Screen: size, font, child widgets with focus, and vanilla's default input handling.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Input goes to the child that a click last focused; unlike in vanilla, Tab and arrow keys never
 * move focus.
 */
public class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called by Minecraft.setScreen with the window's GUI size. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_86600_() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * A flat fill, unlike vanilla, which draws a gradient or, outside a world, dirt.
     */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    protected <T extends GuiEventListener> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen without consulting m_7043_, which vanilla checks first.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                if (focused != null && focused != child) focused.m_93692_(false);
                focused = child;
                child.m_93692_(true);
                return true;
            }
        }
        return false;
    }

    public boolean m_7043_() { return true; }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** Called when another screen (or none) replaces this one. */
    public void m_7861_() {
    }
}
