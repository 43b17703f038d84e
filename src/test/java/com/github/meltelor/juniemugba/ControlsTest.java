package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 6: C opens the controller setup, a clicked row takes the next key, and the mapping is kept for the next screen. */
class ControlsTest {
    @Test
    void rebindsAKeyAndTheNextScreenUsesIt() throws Exception {
        GameHost host = TestGame.start(false, "test.gba");
        TestGame.systemWithCartridge(host, "test.gba");
        TestGame.play(host);
        // The top turns 0xFF0000 while A is held, as the final check shows, so blue here means the
        // game runs with A up.
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0x0000FF), 5000));

        host.pressKey(GLFW.GLFW_KEY_C);
        host.render();
        assertTrue(host.screenText().contains("Controller Setup"));
        // These coordinates follow the setup screen's layout. If the rows move, the click lands
        // elsewhere and the next assertion fails.
        host.click(213, 103); // the "A" row, first under "Key Bindings" with no controller connected
        host.render();
        assertTrue(host.screenText().stream().anyMatch(s -> s.contains("Press a key or controller button for A")));
        host.pressKey(GLFW.GLFW_KEY_K);

        Path mappings = TestGame.GAME_DIR.resolve("config/gba-mod/mappings.json");
        var keyboard = JsonParser.parseString(Files.readString(mappings)).getAsJsonObject().getAsJsonObject("keyboard");
        // The mapping is on disk as soon as the key is pressed. It is keyed by the GLFW code in
        // decimal, and its value 0x01 is the bit for A.
        assertEquals(0x01, keyboard.get(String.valueOf(GLFW.GLFW_KEY_K)).getAsInt());

        // ESC goes back from the setup to the game, and ESC there closes the screen
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        host.render();
        assertFalse(host.screenText().contains("Controller Setup"));
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0x0000FF), 3000));
        // One ESC leaves the setup for the game, and a second one closes the game screen.
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(host.current().screen());
        // A fresh screen is opened so the mapping has to come back from mappings.json.
        TestGame.play(host);
        host.pressKey(GLFW.GLFW_KEY_K);
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0xFF0000), 3000), "K now holds A");
        host.releaseKey(GLFW.GLFW_KEY_K);
        host.stop();
    }
}
