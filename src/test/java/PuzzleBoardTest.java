import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules, on boards built and ticked the way GameMain does: new PuzzleBoard(level,
 * theme, -1), then tick(ms since the last frame, keys held, keys newly pressed, 0) every frame.
 */
public class PuzzleBoardTest {
    private static final int UP = 1, LEFT = 4, FIRE = 16, DIGIT_4 = 0x800, DIGIT_5 = 0x1000;

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    /**
     * A new game at level 0, past the get-ready dialog, its grid laid out from lines, the last line
     * being row 0: '.' is an empty cell, a digit a tile of that kind.
     */
    private static PuzzleBoard play(String... lines) {
        return play(0, lines);
    }

    private static PuzzleBoard play(int level, String... lines) {
        PuzzleBoard board = new PuzzleBoard((byte) level, (byte) 0, -1);
        board.tick(0, 0, 0, 0);
        board.tick(1001, 0, 0, 0);
        assertEquals(1, board.state);
        for (int row = 0; row < PuzzleBoard.rows; ++row) {
            for (int col = 0; col < PuzzleBoard.cols; ++col) {
                int line = lines.length - 1 - row;
                char cell = line >= 0 && col < lines[line].length() ? lines[line].charAt(col) : '.';
                board.grid[row][col] = cell == '.' ? null : Tile.create((byte) row, (byte) col, (byte) (cell - '0'));
            }
        }
        return board;
    }

    private static void press(PuzzleBoard board, int key) {
        board.tick(40, key, key, 0);
        board.tick(40, 0, 0, 0);
    }

    private static void frames(PuzzleBoard board, int count) {
        for (int i = 0; i < count; ++i) {
            board.tick(40, 0, 0, 0);
        }
    }

    private static void cursorToBottom(PuzzleBoard board) {
        for (int row = PuzzleBoard.rows >> 1; row > 0; --row) {
            press(board, 2);
        }
    }

    @Test
    public void removingAGroupScoresDropsTheTilesAboveAndClosesTheEmptyColumn() {
        PuzzleBoard board = play(
                "......0......",
                "333331022222.",
                "333330022222.");
        Tile above = board.grid[1][5];
        cursorToBottom(board);
        press(board, FIRE);
        frames(board, 60);

        assertEquals(16, board.score);
        // column 5 lost its bottom tile, so the tile above fell into row 0; column 6 was left
        // empty, so columns 0 to 5 moved one toward the middle
        assertEquals(above, board.grid[0][6]);
        assertEquals(6 * 16, above.x);
        assertEquals(160, above.y);
        assertNull(board.grid[0][0]);
        assertEquals(3, board.grid[0][1].kind);
        assertEquals(2, board.grid[0][7].kind);
        assertNull(board.grid[1][6]);
    }

    @Test
    public void aGroupUnderThreeStaysAndTenOrMoreScore1024Plus8Each() {
        PuzzleBoard board = play(
                "33333........",
                "33333.00.....");
        cursorToBottom(board);
        press(board, DIGIT_5);
        frames(board, 10);
        assertEquals(0, board.score);
        assertNotNull(board.grid[0][6]);

        for (int col = 6; col > 0; --col) {
            press(board, LEFT);
        }
        press(board, DIGIT_5);
        frames(board, 60);
        assertEquals(1024 + 8 * 10, board.score);
    }

    @Test
    public void theCursorWrapsAtTheEdgesAndAHeldKeyRepeatsEvery400ms() {
        PuzzleBoard board = play(
                "............1",
                "............1",
                "............1");
        // from row 5 up to row 9, then over the top to row 0
        for (int row = 5; row < PuzzleBoard.rows; ++row) {
            press(board, UP);
        }
        // LEFT held for 23 frames of 40 ms moves at once and after 440 and 880 ms: column 3
        for (int frame = 0; frame < 23; ++frame) {
            board.tick(40, LEFT, frame == 0 ? LEFT : 0, 0);
        }
        board.tick(40, 0, 0, 0);
        // 2, 1, 0, then past the left edge to column 12
        for (int col = 3; col >= 0; --col) {
            press(board, DIGIT_4);
        }
        press(board, FIRE);
        frames(board, 60);
        assertEquals(8, board.score);
        assertNull(board.grid[0][12]);
    }

    @Test
    public void aRowIsPushedInAfterColsPlusOneIntervalsAndEndsTheGameWhenTheTopRowIsTaken() {
        final PuzzleBoard board = play("0101010101010");
        Tile old = board.grid[0][1];
        // 13 intervals of 750 ms fill the preview bar; the 14th pushes the row in
        board.tick(750 * 13 + 1, 0, 0, 0);
        assertEquals(10, board.rowsLeft);
        String printed = Emulator.printed(new Runnable() {
            public void run() {
                board.tick(750, 0, 0, 0);
            }
        });
        assertEquals(9, board.rowsLeft);
        assertEquals(old, board.grid[1][1]);
        assertEquals(1, old.row);
        assertEquals(160 - 16, old.y);
        for (int col = 0; col < PuzzleBoard.cols; ++col) {
            assertEquals(0, board.grid[0][col].row);
        }
        // SoundManager was asked for clip 4 and played it at its volume
        assertTrue(printed, printed.contains("GameSound.play:4") && printed.contains("volume:60"));

        board.grid[PuzzleBoard.rows - 1][4] = Tile.create((byte) (PuzzleBoard.rows - 1), (byte) 4, (byte) 2);
        printed = Emulator.printed(new Runnable() {
            public void run() {
                board.tick(750 * 14, 0, 0, 0);
                board.tick(40, 0, 0, 0);
            }
        });
        assertEquals(3, board.state);
        assertEquals(9, board.rowsLeft);
        assertEquals(old, board.grid[1][1]);
        assertTrue(printed, printed.contains("GameSound.play:3"));
    }

    @Test
    public void aClearAtTheFifthLevelKeepsTheLevelAndCountsAMiss() {
        int currentLevel = GameMain.currentLevel;
        int maxLevel = GameMain.maxLevel;
        try {
            PuzzleBoard board = play(4, "0");
            board.rowsLeft = 1;
            board.tick(750 * 14 + 1, 0, 0, 0);
            board.tick(40, 0, 0, 0);
            assertEquals(4, board.state);
            board.tick(3000, FIRE, FIRE, 0);
            assertEquals(0, board.state);
            assertEquals(4, board.level);
            assertEquals(1, board.misses);
            assertEquals(4, GameMain.maxLevel);
        } finally {
            GameMain.currentLevel = currentLevel;
            GameMain.maxLevel = maxLevel;
        }
    }

    @Test
    public void themeZeroGivesTheNextRowTheColourOfAFullColumnAndItsNeighbour() {
        PuzzleBoard board = play(
                "...1.....2...",
                "...1.....2...",
                "...1.....2...",
                "...1.....2...",
                "...1.....2...",
                "...1.....2...",
                "...1.....2...",
                "...1.....2...");
        // the first row fills the columns up to row 8; the second row is matched to them
        board.tick(750 * 14 + 1, 0, 0, 0);
        board.tick(750 * 14, 0, 0, 0);
        assertEquals(8, board.rowsLeft);
        for (int col = 3; col <= 9; col += 6) {
            int kind = board.grid[1][col].kind;
            assertEquals(kind, board.grid[0][col].kind);
            assertEquals(kind, board.grid[0][col + 1].kind);
        }
    }

    @Test
    public void labelsAreDrawnFromTheGlyphStripsAnywhereOnThe208PxScreen() {
        PuzzleBoard board = play("0");
        // ": 0" in style 1: one column, then ':' 3, ' ' 4 and '0' 7 wide, each overlapping by one
        assertEquals(12, board.scoreLabel.getWidth());
        Image screen = Image.createImage(208, 208);
        board.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // the level label ":1" ends at x 206, 2 px from the top; the score label starts at x 2,
        // in the status bar at y 183, and ends at x 13
        int[][] glyphs = {{204, 5}, {3, 187}, {13, 187}};
        for (int i = 0; i < glyphs.length; ++i) {
            screen.getRGB(pixel, 0, 1, glyphs[i][0], glyphs[i][1], 1, 1);
            assertEquals(0xffffff, pixel[0] & 0xffffff);
        }
        screen.getRGB(pixel, 0, 1, 15, 187, 1, 1);
        assertEquals(27289, pixel[0] & 0xffffff);
    }
}
