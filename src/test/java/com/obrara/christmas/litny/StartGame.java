package com.obrara.christmas.litny;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric as Android does and prints what reached the
 * engine stand-in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame extends GameRun {
    @Test
    public void start() {
        startGame();
        awaitSG("MEngineRenderer.nativeOnWindowFocusChanged(true)");
        for (String line : sg()) {
            System.out.println("SG: " + line);
        }
    }
}
