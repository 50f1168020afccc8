/*
 * Drives GameMain inside one MicroEmulator instance, pressing device keys and polling board states
 * (1 play, 3 game over, 4 level cleared, 5 pause dialog) with time limits. GameMain's static
 * fields, such as levels, theme and high scores, live on across tests. Tests therefore restore
 * what they change or compute their expectations from the current values. Helpers start a game and
 * quit back to the menu, so each test can build on the previous one's end state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The program as a player meets it: GameMain started by MicroEmulator, its menu, its canvas and
 * its thread, played through the device's keys. Each test begins and ends at the menu.
 */
public class GameMainTest {
    /**
     * The running MIDlet; the exit test replaces it with the restarted one.
     */
    private GameMain game;

    @Before
    public void atTheMenu() {
        // Emulator.start launches the device only once; later tests reuse the same MIDlet.
        game = Emulator.start();
        assertTrue(Emulator.current() instanceof List);
    }

    /**
     * Waits until the new board has reached play, which a new game does not enter on its first
     * frame.
     */
    private PuzzleBoard newGame() {
        Emulator.choose("New game");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.board != null && game.board.state == 1;
            }
        }, 3000));
        return game.board;
    }

    private void waitForState(final PuzzleBoard board, final int state, long millis) {
        assertTrue("state " + board.state, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return board.state == state;
            }
        }, millis));
    }

    /**
     * The right soft key opens the pause dialog, state 5; DOWN then FIRE picks its second option,
     * which returns to the menu and keeps the game.
     */
    private void quitToMenu(PuzzleBoard board) {
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForState(board, 5, 1000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitForMenu();
    }

    private static void waitForMenu() {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof List;
            }
        }, 1000));
    }

    /**
     * Same encoding as GameMain's saved grid, -1 for an empty cell, so a continued board can be
     * compared cell by cell.
     */
    private static byte[][] kinds(PuzzleBoard board) {
        byte[][] kinds = new byte[PuzzleBoard.rows][PuzzleBoard.cols];
        for (int row = 0; row < kinds.length; ++row) {
            for (int col = 0; col < kinds[row].length; ++col) {
                Tile tile = board.grid[row][col];
                kinds[row][col] = tile == null ? -1 : tile.kind;
            }
        }
        return kinds;
    }

    private static String menuItem(int index) {
        return ((List) Emulator.current()).getString(index);
    }

    @Test
    public void aNewGameReachesPlayAtTheChosenLevelAndTheme() {
        // as if the player had reached level 3: the level item goes round 1, 2, 3
        GameMain.maxLevel = 2;
        // Each choice advances currentLevel modulo maxLevel + 1 = 3, so the loop ends at 2 from
        // any starting level.
        while (GameMain.currentLevel != 2) {
            int before = GameMain.currentLevel;
            Emulator.choose("Level");
            assertEquals((before + 1) % 3, GameMain.currentLevel);
        }
        assertTrue(menuItem(((List) Emulator.current()).getSelectedIndex()).equals("Level 3"));
        PuzzleBoard board = newGame();
        assertEquals(2, board.level);
        // A level-2 game starts with 10 + 2 * 2 + 1 = 15 rows to push.
        assertEquals(10 + 2 * 2 + 1, board.rowsLeft);
        assertEquals(13, PuzzleBoard.cols);
        assertEquals(10, PuzzleBoard.rows);
        quitToMenu(board);

        // Switches the theme to 1; the choice at the end switches it back, so later tests start
        // with theme 0.
        Emulator.choose("Theme 0");
        board = newGame();
        assertEquals(1, board.theme);
        assertEquals(16, PuzzleBoard.cols);
        assertEquals(12, PuzzleBoard.rows);
        quitToMenu(board);
        Emulator.choose("Theme 1");
    }

    @Test
    public void thePauseDialogResumesOrQuitsAndContinueRebuildsTheKeptGame() {
        PuzzleBoard board = newGame();
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForState(board, 5, 1000);
        // FIRE picks the dialog's first option, back to play.
        Emulator.press(Emulator.FIRE);
        waitForState(board, 1, 1000);

        // Set directly so the test can check that Continue restores the score.
        board.score = 37;
        quitToMenu(board);
        // Read after quitting: with the canvas hidden the thread no longer ticks, so the grid
        // stays as it was kept.
        byte[][] kept = kinds(board);
        assertEquals("Continue", menuItem(0));

        Emulator.choose("Continue");
        PuzzleBoard continued = game.board;
        waitForState(continued, 1, 3000);
        assertArrayEquals(kept, kinds(continued));
        assertEquals(37, continued.score);
        assertEquals(board.rowsLeft, continued.rowsLeft);
        quitToMenu(continued);
    }

    @Test
    public void exitEndsTheProgramAndTheNextStartFindsWhatWasKept() {
        PuzzleBoard board = newGame();
        board.score = 12;
        quitToMenu(board);
        byte[][] kept = kinds(board);
        // Values that only the record store can carry across the restart.
        GameMain.maxLevel = 3;
        GameMain.highScores[4] = 5;
        int[] highScores = (int[]) GameMain.highScores.clone();

        final GameMain ended = game;
        Emulator.choose("Exit");
        // Exit ends the MIDlet, so the emulator no longer holds a GameMain.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMain);
        // a new start of the program begins with none of this in memory
        GameMain.savedGrid = null;
        GameMain.maxLevel = 0;
        for (int place = 0; place < highScores.length; ++place) {
            GameMain.highScores[place] = 0;
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits for a new instance to show its menu.
                return GameMain.instance != ended && Emulator.current() instanceof List;
            }
        }, 3000));
        game = GameMain.instance;
        assertEquals(3, GameMain.maxLevel);
        assertArrayEquals(highScores, GameMain.highScores);

        Emulator.choose("Continue");
        PuzzleBoard continued = game.board;
        waitForState(continued, 1, 3000);
        assertArrayEquals(kept, kinds(continued));
        assertEquals(12, continued.score);
        quitToMenu(continued);
    }

    @Test
    public void aRowIntoAFullBoardEndsTheGameWithAHighScorePlaceAndReturnsToTheMenu() {
        final PuzzleBoard board = newGame();
        int place = 0;
        // The expected place is the first entry below 900, found in the table as earlier tests
        // left it; entries equal to 900 are skipped to match the strict comparison in
        // enterHighScore.
        while (place < GameMain.highScores.length && GameMain.highScores[place] >= 900) {
            ++place;
        }
        board.score = 900;
        // A tile in the top row leaves no room for the next pushed row, which ends the game.
        board.grid[PuzzleBoard.rows - 1][0] = Tile.create((byte) (PuzzleBoard.rows - 1), (byte) 0, (byte) 1);
        String printed = Emulator.printed(new Runnable() {
            public void run() {
                waitForState(board, 3, 20000);
            }
        });
        assertEquals(place, board.highScorePlace);
        assertEquals(900, GameMain.highScores[place]);
        // SoundManager prints each clip it is asked for; clip 3 is asked for at game over.
        assertTrue(printed, printed.contains("GameSound.play:3"));

        Emulator.pause(600);
        Emulator.press(Emulator.FIRE);
        waitForMenu();
        // Game over drops the kept game, so the list starts with New game.
        assertEquals("New game", menuItem(0));
    }

    @Test
    public void aClearedLevelShowsItsPictureAndConfirmStartsTheNextLevel() {
        final PuzzleBoard board = newGame();
        int level = board.level;
        // The next pushed row is the last one, which clears the level.
        board.rowsLeft = 1;
        String printed = Emulator.printed(new Runnable() {
            public void run() {
                waitForState(board, 4, 20000);
            }
        });
        assertTrue(printed, printed.contains("GameSound.play:2"));
        // A FIRE right after the clear is ignored, and the board stays in state 4.
        Emulator.press(Emulator.FIRE);
        assertEquals(4, board.state);

        Emulator.pause(3000);
        // After three seconds FIRE starts the next level on the same board.
        Emulator.press(Emulator.FIRE);
        waitForState(board, 1, 3000);
        assertEquals(level + 1, board.level);
        assertEquals(level + 1, GameMain.currentLevel);
        assertTrue(GameMain.maxLevel >= level + 1);
        quitToMenu(board);
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndShowingItAgainRedraws() {
        PuzzleBoard board = newGame();
        final Displayable screen = Emulator.current();
        Display display = Display.getDisplay(game);
        // Showing another screen hides the canvas, and hideNotify pauses the game.
        display.setCurrent(new Form("call"));
        waitForState(board, 5, 1000);

        display.setCurrent(screen);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == screen;
            }
        }, 1000));
        Emulator.pause(200);
        // Showing the canvas again only redraws it; the game stays paused.
        assertEquals(5, board.state);
        quitToMenu(board);
    }

    @Test
    public void aScoreEntersTheHighScoreTableBelowTheHigherOnes() {
        // The table is shared by all tests and by save, so it is restored in finally.
        int[] table = (int[]) GameMain.highScores.clone();
        int[] scores = {500, 400, 300, 200, 100};
        System.arraycopy(scores, 0, GameMain.highScores, 0, scores.length);
        try {
            // 350 beats 300, so it goes in at place 2 and pushes 100 out.
            assertEquals(2, GameMain.enterHighScore(350));
            assertArrayEquals(new int[] {500, 400, 350, 300, 200}, GameMain.highScores);
            // 200 only equals the last entry, which is not enough.
            assertEquals(-1, GameMain.enterHighScore(200));
            // 501 goes to the top and pushes 200 out.
            assertEquals(0, GameMain.enterHighScore(501));
            assertArrayEquals(new int[] {501, 500, 400, 350, 300}, GameMain.highScores);
        } finally {
            System.arraycopy(table, 0, GameMain.highScores, 0, table.length);
        }
    }
}
