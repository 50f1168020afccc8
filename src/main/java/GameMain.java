/*
 * Runs a tile puzzle as a MIDP MIDlet. startApp loads the tile images and the stored record, then
 * shows a menu whose choices start or continue a PuzzleBoard, change the starting level or theme,
 * or exit. Starting play switches to a full-screen canvas and starts a thread that ticks the board
 * about every 40 ms, using key bits gathered by the canvas's key callbacks, and repaints what the
 * board marks. Returning to the menu copies the board into the static saved fields. save writes
 * those fields, the highest level and the high scores into one record, which load reads back at
 * the next start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: the menu, the full-screen canvas whose thread runs the board, and the kept game, the
 * highest level reached and the high scores, which outlast the program in one record store.
 */
public class GameMain extends MIDlet implements CommandListener {
    /**
     * Height of a style 0 line of BitmapText, the pause dialog's title.
     */
    static final int lineHeight = 10;
    /**
     * Puts the pause dialog's separator midway between its title and its options.
     */
    static final int separatorGap = lineHeight - 3;
    /**
     * The strip at the screen's bottom that holds the soft-key labels.
     */
    static final int statusBarHeight = 12;
    /**
     * The state a continued game goes back to: play.
     */
    static final byte startState = 1;
    /**
     * Highest level index reached, from 0; the level menu item cycles currentLevel through 0 to
     * maxLevel.
     */
    static int maxLevel = 0;
    /**
     * Level index a new game starts at; the menu shows it plus one.
     */
    static int currentLevel = 0;
    static byte theme = 0;
    /**
     * The kept game; savedGrid is null while none is kept, and holds each cell's tile kind, or -1.
     */
    static byte[][] savedGrid;
    static byte savedLevel;
    static byte savedTheme;
    static int savedScore;
    static int savedCols;
    static int savedRows;
    static int savedRowsLeft;
    /**
     * Five scores kept in descending order, highest first, by enterHighScore.
     */
    static final int[] highScores = new int[5];
    /**
     * Set by startApp so the static methods can reach the menu, the display and the board.
     */
    static GameMain instance;
    private static BitmapText leftLabel;
    private static BitmapText rightLabel;
    /**
     * The board in play; replacing it ends the previous canvas thread, whose loop runs only while
     * this field still holds its own board.
     */
    PuzzleBoard board;
    private Display display;
    private List menu;
    private Screen screen;

    protected void startApp() {
        // The platform calls startApp again when the app resumes after a pause; this guard keeps
        // that call from reloading resources and rebuilding the menu.
        if (display != null) {
            return;
        }
        instance = this;
        SoundManager.ensureCreated();
        PuzzleBoard.loadTiles();
        // load runs before the menu is built, so the Continue and Level items reflect the stored
        // record.
        load();
        display = Display.getDisplay(this);
        menu = new List(null, List.IMPLICIT);
        menu.setCommandListener(this);
        screen = new Screen();
        showMenu(false);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        save();
    }

    static Image loadImage(int offset, int length, int unused) {
        return ResourceUtil.createImage("t", offset, length);
    }

    static Image loadNamedImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sets the labels of the left and right soft keys; null shows none.
     */
    static void setSoftKeyLabels(String left, String right) {
        leftLabel = left == null ? null : new BitmapText(left, 1);
        rightLabel = right == null ? null : new BitmapText(right, 1);
    }

    /**
     * After game over the game is dropped; otherwise it is kept for Continue.
     */
    static void showMenu(boolean gameOver) {
        GameMain main = instance;
        PuzzleBoard board = main.board;
        if (gameOver) {
            savedGrid = null;
        } else if (board != null) {
            // Snapshot: the board's level, theme, score, grid size and remaining rows, then each
            // cell's tile kind, or -1 for an empty cell, in the form that save writes.
            savedLevel = board.level;
            savedTheme = board.theme;
            savedScore = board.score;
            savedCols = PuzzleBoard.cols;
            savedRows = PuzzleBoard.rows;
            savedRowsLeft = board.rowsLeft;
            savedGrid = new byte[savedRows][savedCols];
            for (int row = 0; row < savedRows; ++row) {
                for (int col = 0; col < savedCols; ++col) {
                    Tile tile = board.grid[row][col];
                    savedGrid[row][col] = tile == null ? -1 : tile.kind;
                }
            }
        }
        // Saving at every return to the menu keeps the record in step with memory before the
        // player can exit.
        save();
        // The list is rebuilt each time, so Continue appears, first, only while a game is kept;
        // commandAction depends on this layout.
        main.menu.deleteAll();
        if (savedGrid != null) {
            main.menu.append("Continue", null);
        }
        main.menu.append("New game", null);
        main.menu.append("Level " + (currentLevel + 1), null);
        main.menu.append("Theme " + theme, null);
        main.menu.append("Exit", null);
        main.display.setCurrent(main.menu);
    }

    /**
     * Enters the score in the high-score table and returns its place there, from 0, or -1.
     */
    static int enterHighScore(int score) {
        for (int place = 0; place < highScores.length; ++place) {
            // The comparison is strict, so a score equal to an entry goes below it; arraycopy
            // moves the entries from place down by one and drops the last. With
            // {500,400,300,200,100}, a score of 350 returns place 2 and leaves
            // {500,400,350,300,200}.
            if (score > highScores[place]) {
                System.arraycopy(highScores, place, highScores, place + 1, highScores.length - place - 1);
                highScores[place] = score;
                return place;
            }
        }
        return -1;
    }

    public void commandAction(Command command, Displayable displayable) {
        int index = menu.getSelectedIndex();
        // Without a kept game the list has no Continue item, so adding 1 maps each item to the
        // same case as when Continue is present: New game at index 0 becomes case 1.
        switch (index + (savedGrid == null ? 1 : 0)) {
            case 0:
                play(savedLevel, savedTheme, savedScore);
                break;
            case 1:
                play((byte) currentLevel, theme, -1);
                break;
            case 2:
                // Wraps past the highest level reached: with maxLevel 2 it goes 0, 1, 2, 0. The
                // item is renamed in place instead of rebuilding the list.
                currentLevel = (currentLevel + 1) % (maxLevel + 1);
                menu.set(index, "Level " + (currentLevel + 1), null);
                break;
            case 3:
                theme ^= 1;
                menu.set(index, "Theme " + theme, null);
                break;
            default:
                // Releases the sounds, the tile images and the board, then saves here because
                // notifyDestroyed does not make the platform call destroyApp.
                SoundManager.release();
                PuzzleBoard.unloadTiles();
                if (board != null) {
                    board.release();
                    board = null;
                }
                save();
                notifyDestroyed();
                break;
        }
    }

    /**
     * A negative score starts a new game; otherwise the kept game is rebuilt.
     */
    private void play(byte level, byte theme, int score) {
        // After the old board is released, its canvas thread sees that board has changed and
        // stops.
        if (board != null) {
            board.release();
        }
        board = new PuzzleBoard(level, theme, score);
        setSoftKeyLabels(null, Strings.texts[34]);
        display.setCurrent(screen);
        // Each game gets its own thread, and run captures the new board.
        new Thread(screen).start();
    }

    /**
     * Record layout: maxLevel as a byte, five high-score ints, a kept-game flag, then the game's
     * level and theme bytes, score int, cols and rows bytes, rowsLeft int and rows lines of cols
     * bytes. load reads the same order, so the two must change together.
     */
    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(maxLevel);
            for (int place = 0; place < highScores.length; ++place) {
                out.writeInt(highScores[place]);
            }
            out.writeBoolean(savedGrid != null);
            if (savedGrid != null) {
                out.writeByte(savedLevel);
                out.writeByte(savedTheme);
                out.writeInt(savedScore);
                out.writeByte(savedCols);
                out.writeByte(savedRows);
                out.writeInt(savedRowsLeft);
                for (int row = 0; row < savedRows; ++row) {
                    out.write(savedGrid[row]);
                }
            }
            byte[] data = bytes.toByteArray();
            // The store holds one record: the first add to a new store gets id 1, and later saves
            // overwrite it.
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Fields are read in exactly save's order; with an empty store every field keeps
                // its default.
                maxLevel = in.readByte();
                for (int place = 0; place < highScores.length; ++place) {
                    highScores[place] = in.readInt();
                }
                if (in.readBoolean()) {
                    savedLevel = in.readByte();
                    savedTheme = in.readByte();
                    savedScore = in.readInt();
                    savedCols = in.readByte();
                    savedRows = in.readByte();
                    savedRowsLeft = in.readInt();
                    // The grid's size comes from the record, not from PuzzleBoard.
                    savedGrid = new byte[savedRows][savedCols];
                    for (int row = 0; row < savedRows; ++row) {
                        in.readFully(savedGrid[row]);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 208x208 canvas. Its thread ticks the board every frame with the milliseconds since the
     * last one, the keys held and the keys newly pressed, and repaints what the board marks.
     */
    private final class Screen extends Canvas implements Runnable {
        /**
         * Bits of the keys now down, from bitFor; set by keyPressed and cleared by keyReleased.
         */
        private int held;
        /**
         * Bits pressed since the thread last took them.
         */
        private int pressed;

        Screen() {
            setFullScreenMode(true);
        }

        public void run() {
            // The board this thread serves; the loop ends once play or Exit replaces
            // GameMain.board.
            PuzzleBoard running = board;
            long last = System.currentTimeMillis();
            while (board == running) {
                long now = System.currentTimeMillis();
                // While the canvas is hidden the board is not ticked, but last still advances, so
                // no long gap reaches the next tick.
                if (isShown()) {
                    int keys = takePressed();
                    // ORing in the new presses makes a key that was pressed and released within
                    // one frame still count as held for that frame.
                    running.tick((int) (now - last), held | keys, keys, 0);
                    // Checked again because the board may have been replaced or dropped while tick
                    // ran.
                    if (board == running) {
                        // dirty asks for a full repaint; otherwise a positive drawWidth marks a
                        // region from drawX and drawY down to the screen's bottom at 208.
                        if (running.dirty) {
                            repaint();
                        } else if (running.drawWidth > 0) {
                            repaint(running.drawX, running.drawY, running.drawWidth, 208 - running.drawY);
                        }
                        // Waits for the paint to finish before sleeping, so repaint requests don't
                        // pile up.
                        serviceRepaints();
                    }
                }
                last = now;
                try {
                    // The board is driven by the measured elapsed time, not by this constant.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }
            }
        }

        protected void paint(Graphics g) {
            PuzzleBoard shown = board;
            if (shown != null) {
                shown.paint(g);
            }
            // The status bar is the bottom 12 rows, y 196 to 207; the clip keeps its black fill
            // and labels off the board's area.
            g.setClip(0, 208 - statusBarHeight, 208, statusBarHeight);
            g.setColor(0);
            g.fillRect(0, 208 - statusBarHeight, 208, statusBarHeight);
            if (leftLabel != null) {
                leftLabel.draw(g, 2, 207, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightLabel != null) {
                rightLabel.draw(g, 206, 207, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        /**
         * Reads and clears in one step, synchronized with keyPressed, so a press that lands
         * between the read and the reset is not lost.
         */
        private synchronized int takePressed() {
            int keys = pressed;
            pressed = 0;
            return keys;
        }

        /**
         * UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE and the left soft key 16, the right soft key 0x20,
         * digit d 1 << (7 + d).
         */
        private int bitFor(int keyCode) {
            // KEY_NUM0 gives 1 << 7 = 0x80; KEY_NUM5 gives 0x1000.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return 1 << (7 + keyCode - KEY_NUM0);
            }
            // The raw soft-key codes are tested before getGameAction, which might map them to some
            // other action or to none.
            if (keyCode == -6) {
                return 16;
            }
            if (keyCode == -7) {
                return 0x20;
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
            return 0;
        }

        protected synchronized void keyPressed(int keyCode) {
            int bit = bitFor(keyCode);
            held |= bit;
            pressed |= bit;
        }

        protected void keyReleased(int keyCode) {
            held &= ~bitFor(keyCode);
        }

        protected void hideNotify() {
            // Only a game in play, state 1, is paused; hiding the canvas during a dialog leaves
            // that dialog as it is.
            if (board != null && board.state == 1) {
                board.pause();
            }
        }

        protected void showNotify() {
            if (board != null) {
                // Once the canvas is shown again the board is asked for a full redraw, since what
                // it showed before was covered.
                board.requestRedraw();
            }
        }
    }
}
