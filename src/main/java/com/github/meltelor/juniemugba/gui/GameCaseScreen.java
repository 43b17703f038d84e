/*
 * Reads the ROM list from GBAMod.discoverRoms each time m_7856_ runs, then draws each entry as a
 * 200-pixel band centred on half of f_96543_, and uses the same band to work out which row a click
 * falls in. A left click on a row sends that row's file name and the opening hand in a
 * GameCaseRomSelectPacket, then calls m_7379_. Drawing and clicking share the layout constants, so
 * row i always covers y from FIRST_ROW_Y + 12i up to but not including FIRST_ROW_Y + 12(i + 1).
 */
package com.github.meltelor.juniemugba.gui;

import com.github.meltelor.juniemugba.GBAMod;
import com.github.meltelor.juniemugba.network.ModPackets;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/**
 * Screen of the Game Case: one row per ROM in roms/. Clicking a row asks the
 * server for a cartridge of that ROM and closes the screen.
 */
public class GameCaseScreen extends Screen {

    /**
     * The row layout is used by both the hover test and the click test, so changing a value here
     * moves the drawn rows and their clickable areas together.
     */
    private static final int ROW_HEIGHT = 12;
    private static final int ROW_WIDTH = 200;
    private static final int FIRST_ROW_Y = 40;

    private final InteractionHand hand;
    /**
     * Starts empty, so until m_7856_ fills it the screen shows the no-ROM message and every click
     * falls through to the superclass.
     */
    private List<Path> roms = List.of();

    public GameCaseScreen(InteractionHand hand) {
        super(Component.m_237113_("Game Case"));
        this.hand = hand;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The folder is scanned again whenever m_7856_ runs, so ROMs added while the game is
        // running show up the next time the screen opens.
        roms = GBAMod.discoverRoms();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int cx = f_96543_ / 2;
        // Centres the text by moving left by half its measured width from cx.
        graphics.m_280056_(f_96547_, "Choose a game", cx - f_96547_.m_92895_("Choose a game") / 2, 20, 0xFFFFFF, false);
        // With an empty list only the message is drawn, and a click can never match because row <
        // roms.size() fails.
        if (roms.isEmpty()) {
            String none = "No ROMs found in roms/";
            graphics.m_280056_(f_96547_, none, cx - f_96547_.m_92895_(none) / 2, FIRST_ROW_Y, 0xFF5555, false);
            return;
        }
        for (int i = 0; i < roms.size(); i++) {
            int y = FIRST_ROW_Y + i * ROW_HEIGHT;
            // The bounds are half-open, so the pixel row shared by two neighbouring bands belongs
            // only to the lower row.
            boolean hover = mouseX >= cx - ROW_WIDTH / 2 && mouseX < cx + ROW_WIDTH / 2 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // The 0x80 alpha byte makes the highlight translucent, so the file name drawn next
            // stays readable.
            if (hover) graphics.m_280509_(cx - ROW_WIDTH / 2, y, cx + ROW_WIDTH / 2, y + ROW_HEIGHT, 0x80FFFFFF);
            graphics.m_280056_(f_96547_, roms.get(i).getFileName().toString(), cx - ROW_WIDTH / 2 + 4, y + 2, 0xCCCCCC, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = f_96543_ / 2;
        // Math.floor matters above the list: mouseY 35 gives -5/12 = -0.42, which floors to row -1
        // and is rejected, whereas a plain int cast would give row 0. mouseY 70 gives 30/12 = 2.5,
        // which is row 2.
        int row = (int) Math.floor((mouseY - FIRST_ROW_Y) / ROW_HEIGHT);
        // Only button 0 is accepted, and x is checked against the same half-open band as the hover
        // highlight.
        if (button == 0 && mouseX >= cx - ROW_WIDTH / 2 && mouseX < cx + ROW_WIDTH / 2 && row >= 0 && row < roms.size()) {
            String fileName = roms.get(row).getFileName().toString();
            GBAMod.LOGGER.info("Game Case: picked {}", fileName);
            // Only the bare file name leaves the client, together with the hand the screen was
            // opened for.
            ModPackets.CHANNEL.sendToServer(new ModPackets.GameCaseRomSelectPacket(fileName, hand));
            m_7379_();
            return true;
        }
        // A click outside the rows, or with another button, goes to the superclass handling.
        return super.m_6375_(mouseX, mouseY, button);
    }
}
