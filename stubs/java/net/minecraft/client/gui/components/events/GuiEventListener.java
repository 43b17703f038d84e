// Stand-in for Minecraft 1.20.1's GuiEventListener: input callbacks of a GUI element, all ignored by default; not Mojang's code.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked. */
    default boolean m_6375_(double x, double y, int button) {
        return false;
    }

    /** keyPressed (GLFW key codes). */
    default boolean m_7933_(int key, int scan, int mods) {
        return false;
    }

    /** keyReleased. */
    default boolean m_7920_(int key, int scan, int mods) {
        return false;
    }

    /** charTyped. */
    default boolean m_5534_(char c, int mods) {
        return false;
    }

    /** isMouseOver. */
    default boolean m_5953_(double x, double y) {
        return false;
    }

    /** setFocused. */
    default void m_93692_(boolean focused) {
    }

    /** isFocused. */
    default boolean m_93696_() {
        // The game leaves setFocused and isFocused abstract.
        return false;
    }
}
