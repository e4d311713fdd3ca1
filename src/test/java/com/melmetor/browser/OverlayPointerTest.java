package com.melmetor.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.InputViewport;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OverlayPointerTest {
    private final List<String> sent = new ArrayList<>();
    private final OverlayPointer pointer = new OverlayPointer(new OverlayPointer.Page() {
        @Override public void down(int button, int x, int y, boolean inside) { sent.add("down " + button + " " + x + "," + y + " " + inside); }
        @Override public void up(int button, int x, int y) { sent.add("up " + button + " " + x + "," + y); }
        @Override public void move(int x, int y, boolean inside) { sent.add("move " + x + "," + y + " " + inside); }
        @Override public void scroll(int dx, int dy, boolean inside) { sent.add("scroll " + dx + "," + dy + " " + inside); }
    });

    // The page's CSS (0,0) 200x100 drawn at GUI (10,20), and its CSS (300,0) 50x50 drawn on top at
    // GUI (150,100), overlapping the first.
    {
        pointer.regions(List.of(new InputViewport(10, 20, 0, 0, 200, 100), new InputViewport(150, 100, 300, 0, 50, 50)));
    }

    @Test
    void pointsMapThroughTheRegionUnderThePointer() {
        pointer.move(15.7, 25.2);
        pointer.move(160, 110);
        pointer.move(160, 130);
        pointer.move(209.9, 119.9);
        assertEquals(List.of("move 5,5 true", "move 310,10 true", "move 310,30 true", "move 199,99 true"), sent);
    }

    @Test
    void pointsOutsideEveryRegionGoOffThePageWithInsideFalse() {
        pointer.move(5, 5);
        pointer.down(1, 215, 50);
        pointer.up(1, 215, 50);
        assertEquals(List.of("move -10000,-10000 false", "down 1 -10000,-10000 false", "up 1 -10000,-10000"), sent);
    }

    @Test
    void aDragKeepsThePressTimeRegionUntilTheLastButtonIsUp() {
        pointer.down(1, 20, 30);
        pointer.down(3, 20, 30);
        pointer.move(160, 130);
        pointer.up(1, 160, 130);
        pointer.move(5, 30);
        pointer.up(3, 5, 30);
        pointer.move(160, 130);
        assertEquals(List.of("down 1 10,10 true", "down 3 10,10 true", "move 150,110 false", "up 1 150,110",
                "move -5,10 false", "up 3 -5,10", "move 310,30 true"), sent);
        pointer.down(1, 20, 30);
        pointer.reset();
        pointer.move(160, 130);
        assertEquals("move 310,30 true", sent.getLast());
    }

    @Test
    void scrollMovesToThePointFirst() {
        pointer.scroll(20, 30, 0, -45);
        pointer.scroll(0, 0, 45, 0);
        assertEquals(List.of("move 10,10 true", "scroll 0,-45 true", "move -10000,-10000 false", "scroll 45,0 false"), sent);
    }
}
