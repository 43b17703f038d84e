// Stand-in for Minecraft 1.20.1's RenderSystem: GL state calls, which do nothing without a GPU; not Mojang's code.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    /** glTexParameteri: no texture state to set here (blits are always nearest-neighbour). */
    public static void texParameter(int target, int name, int value) {
    }
}
