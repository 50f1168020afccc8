/*
 * Runs one round of a tile-clearing game on a 208-pixel-square screen: a grid of tiles with row 0
 * at the bottom, a cursor, and a next row that is revealed tile by tile and then pushed in from
 * below. tick advances a state machine held in state, and paint draws the screen for that same
 * state. While playing, a press flood-fills the cursor's group of same-kind tiles. A group of
 * three or more is scored, then holes drop shut (falling), then empty columns close toward the
 * middle (shifting). Each phase is animated by stepping its tiles until none is moving.
 * updateBoard records a changed area in clipRect, cellRange and the draw fields, and paintBoard
 * clears that area after each playing frame. loadTiles must have filled the static tilesets before
 * loadLevel copies them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PuzzleBoard {
    /**
     * Zero-based level number. Labels show level + 1, and advanceLevel stops raising it at 4.
     */
    public byte level = 0;
    public byte theme = 0;
    public int score;
    public int rowsLeft;
    BitmapText levelLabel;
    BitmapText scoreLabel;
    BitmapText rowsLabel;
    BitmapText messageLabel;
    /**
     * Zero-based high score place from GameMain.enterHighScore, or -1 for none; updateMessage
     * turns it into the game over text.
     */
    int highScorePlace = -1;
    /**
     * Counts wins on level 4, where the level cannot rise. advanceDropTimer uses it to make a
     * helpful next row less likely.
     */
    int misses = 0;
    /**
     * drawX, drawY and drawWidth describe the changed area. updateBoard sets them, resetClip
     * widens them to the full width, and paintBoard zeroes them after a playing frame.
     */
    public int drawX = 0;
    public int drawY = 0;
    public int drawWidth = 208;
    private Random random = new Random();
    private boolean gameOver = false;
    private boolean levelComplete = false;
    /**
     * Tiles being animated out: the group just removed, or every tile once a level is cleared.
     * updateSelected steps them and paintSelection draws them, because they are no longer in grid.
     */
    private TileList selection = new TileList();
    /**
     * Work stack for selectGroup's flood fill; it is empty again when that loop ends.
     */
    private Stack searchStack = new Stack();
    public boolean hasSelection = false;
    private Vector fallingTiles = new Vector();
    /**
     * One bit per column that lost tiles in the last removal; settleColumns compacts only these
     * columns.
     */
    private int columnMask = 0;
    private boolean falling = false;
    private TileList movingTiles = new TileList();
    private boolean shifting = false;
    /**
     * Indexed [row][col], with row 0 at the bottom; null marks an empty cell.
     */
    public Tile[][] grid;
    /**
     * Kinds of the next row, one per column. Its revealed part is drawn in the bar under the
     * board, and addRowAtBottom copies it into row 0.
     */
    private byte[] columnColors;
    /**
     * Number of next-row tiles already revealed. Once it exceeds cols, the row is pushed in and
     * the count restarts at 0.
     */
    private byte dropRows = 0;
    /**
     * Time carried over between reveal steps; advanceDropTimer keeps only the remainder after each
     * whole dropDelay.
     */
    private long dropTimer = 0L;
    public static int rows;
    public static int cols;
    /**
     * Index 0 is the level picture and 1 the darkened board background. Indexes 2 to 5 are tile
     * kinds 0 to 3, 6 is the cursor and 7 the pressed cursor, all copied from one tileset.
     */
    private static Image[] tileImages = null;
    public static Image[] tilesetA = null;
    /**
     * Also supplies the quit dialog's choice marker, indexed by dialogChoice.
     */
    public static Image[] tilesetB = null;
    private int cursorCol;
    private int cursorRow;
    private boolean cursorVisible = true;
    /**
     * Set when a press starts a removal. While it is set, updateBoard runs the animations instead
     * of the drop timer and ignores further presses. It is cleared once selection, falling and
     * shifting have all finished.
     */
    private boolean cursorPressed;
    /**
     * tileSize, barHeight, dropDelay, bottomMargin and boardBottom hold theme 0 defaults here.
     * loadLevel and computeDropDelay set them again for each level.
     */
    private int tileSize = 16;
    private int barHeight = tileSize + 4;
    private int originX = 0;
    private int dropDelay = 1000;
    private int bottomMargin = 48;
    private int boardBottom = 208 - bottomMargin;
    /**
     * Countdown before a held key repeats; lastKey is the key state it belongs to.
     */
    int keyHoldTime = 0;
    int lastKey = 0;
    /**
     * State that choice 0 of the quit dialog returns to.
     */
    public byte previousState = 0;
    // 0 level start, 1 playing, 2 get ready, 3 game over, 4 level cleared, 5 quit dialog
    public byte state = 0;
    /**
     * Time spent in the current state, reset at each state change; the state delays compare
     * against it.
     */
    private long stateTimer;
    public static byte dialogChoice = 0;
    /**
     * The following flags tell paintBoard which extra strips to redraw in a playing frame;
     * paintBoard clears them all afterwards.
     */
    private boolean cursorMoved = false;
    private boolean rowAdded = false;
    private boolean dropPending = false;
    private boolean fullRedraw = true;
    public boolean dirty = false;
    /**
     * Cursor cell as last drawn by paintCursor. updateBoard shifts it and spans it with the new
     * cell to find the area to repaint.
     */
    private int[] cursorCell = new int[]{0, 0};
    /**
     * Clip for paintBoard as x, y, width, height; all zero after a playing frame, so nothing
     * redraws until something is marked.
     */
    private int[] clipRect = new int[]{0, 0, 0, 0};
    /**
     * Inclusive tile bounds for paintTiles as first column, last column, first row, last row.
     */
    private int[] cellRange = new int[]{0, 0, 0, 0};

    /**
     * A negative score starts a new level in state 0, and the grid is only built on the first tick
     * by restartGame. Otherwise the saved board is restored, play resumes in state 2, and the quit
     * dialog returns to GameMain.startState.
     */
    public PuzzleBoard(byte level, byte theme, int score) {
        this.level = level;
        this.theme = theme;
        this.misses = 0;
        this.computeDropDelay();
        this.stateTimer = 0L;
        this.gameOver = false;
        this.levelComplete = false;
        if (score < 0) {
            this.state = 0;
            this.resetView();
        } else {
            this.score = score;
            this.state = 5;
            this.loadLevel(true);
            this.previousState = GameMain.startState;
            this.stateTimer = 0L;
            this.dirty = true;
            this.resetClip();
            this.state = 2;
        }
        this.updateLevelLabel();
        this.updateScoreLabel();
        this.updateRowsLabel();
    }

    /**
     * Shows the one-based high score place after text 40, or text 41 when no place was won. The
     * old label is cleared first, as in each label method below.
     */
    final void updateMessage() {
        if (this.messageLabel != null) {
            this.messageLabel.clear();
            this.messageLabel = null;
        }

        if (this.highScorePlace >= 0) {
            this.messageLabel = new BitmapText(Strings.texts[40] + (1 + this.highScorePlace), 0);
        } else {
            this.messageLabel = new BitmapText(Strings.texts[41], 0);
        }
    }

    final void updateLevelLabel() {
        if (this.levelLabel != null) {
            this.levelLabel.clear();
            this.levelLabel = null;
        }

        this.levelLabel = new BitmapText(Strings.texts[19] + ":" + (1 + this.level), 2);
    }

    final void updateScoreLabel() {
        if (this.scoreLabel != null) {
            this.scoreLabel.clear();
            this.scoreLabel = null;
        }

        this.scoreLabel = new BitmapText(Strings.texts[25] + ": " + this.score, 1);
    }

    final void updateRowsLabel() {
        if (this.rowsLabel != null) {
            this.rowsLabel.clear();
            this.rowsLabel = null;
        }

        this.rowsLabel = new BitmapText(Strings.texts[26] + ": " + this.rowsLeft, 1);
    }

    private void computeDropDelay() {
        // Level 0 gives 750 and level 4 gives 622. addRowAtBottom lowers the value by 4 for each
        // row pushed in.
        this.dropDelay = 750 - this.level * 32;
    }

    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                this.paintIntro(graphics);
                break;
            case 1:
                this.paintBoard(graphics);
                break;
            case 2:
                this.paintGetReady(graphics);
                break;
            case 3:
                this.paintGameOver(graphics);
                break;
            case 4:
                this.paintLevelComplete(graphics);
                break;
            // The quit dialog is drawn over the paused board.
            case 5:
                this.paintBoard(graphics);
                this.paintEndDialog(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * The box is centered on x 104, half of the 208 px screen, and extends 40 px past the widest
     * option on each side. The selected option uses style 0. The tilesetB image for dialogChoice
     * marks it on both sides: TOP|RIGHT puts the left marker's right edge 8 px from
     * the text.
     */
    private void paintEndDialog(Graphics graphics) {
        // The full screen is opened because paintBoard may have left a smaller clip.
        graphics.setClip(0, 0, 208, 208);
        BitmapText lowerOption = new BitmapText(Strings.texts[1], dialogChoice == 1 ? 0 : 1);
        BitmapText upperOption = new BitmapText(Strings.texts[2], dialogChoice == 0 ? 0 : 1);
        int maxWidth = lowerOption.getWidth() > upperOption.getWidth() ? lowerOption.getWidth() : upperOption.getWidth();
        int optionHeight = lowerOption.lineHeight();
        // Title line, a 3 px gap, two option lines with a gap between them, and a 3 px gap. The
        // rounded box adds 10 px above and below.
        int boxHeight = GameMain.lineHeight + 3 + optionHeight + optionHeight + 3;
        int top = 104 - (boxHeight >> 1);
        graphics.setColor(31923);
        graphics.fillRoundRect(104 - (maxWidth >> 1) - 40, top - 10, maxWidth + 40 + 40, boxHeight + 10 + 10, 5, 5);
        graphics.setColor(16777215);
        graphics.drawRoundRect(104 - (maxWidth >> 1) - 40, top - 10, maxWidth + 40 + 40, boxHeight + 10 + 10, 5, 5);
        BitmapText title = new BitmapText(Strings.texts[34], 0);
        title.draw(graphics, 104 - title.getWidth() / 2, top, Graphics.TOP | Graphics.LEFT);
        title.clear();
        graphics.setColor(16777215);
        // One-pixel separator across the whole box, below the title.
        graphics.fillRect(104 - (maxWidth >> 1) - 40, top + 3 + GameMain.separatorGap + 3, maxWidth + 40 + 40, 1);
        upperOption.draw(graphics, 104 - (upperOption.getWidth() >> 1), top + GameMain.lineHeight + 3 + 3, Graphics.TOP | Graphics.LEFT);
        upperOption.clear();
        lowerOption.draw(graphics, 104 - (lowerOption.getWidth() >> 1), top + GameMain.lineHeight + 3 + 3 + 3 + lowerOption.lineHeight(), Graphics.TOP | Graphics.LEFT);
        lowerOption.clear();
        if (tilesetB[0] != null) {
            int markerY = top + GameMain.lineHeight + 3 + 3;
            if (dialogChoice != 0) {
                // The second option sits one option line plus 3 px lower, so the markers move down
                // with the choice.
                markerY += 3 + lowerOption.lineHeight();
            }

            int halfWidth = dialogChoice == 0 ? upperOption.getWidth() >> 1 : lowerOption.getWidth() >> 1;
            graphics.drawImage(tilesetB[dialogChoice], 104 - halfWidth - 8, markerY, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(tilesetB[dialogChoice], 104 + halfWidth + 8, markerY, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void paintDialog(Graphics graphics, int textIndex) {
        this.paintDialogWithLabel(graphics, textIndex, null);
    }

    /**
     * The box is three font lines high, or five when extra is given. The title goes on line one
     * and extra on line three, both centered with TOP|HCENTER.
     */
    private void paintDialogWithLabel(Graphics graphics, int textIndex, BitmapText extra) {
        BitmapText title = new BitmapText(Strings.texts[textIndex], 0);
        // The box leaves the width of one space character free at each screen edge.
        int boxWidth = 208 - 2 * BitmapText.charWidth(' ', 0);
        int lineHeight = BitmapText.lineHeightOf(0);
        int boxHeight = lineHeight * (extra != null ? 5 : 3);
        int boxX = (208 - boxWidth) / 2;
        int boxY = (208 - boxHeight) / 2;
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(31923);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
        graphics.setColor(16777215);
        graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
        title.draw(graphics, 104, boxY + lineHeight, Graphics.TOP | Graphics.HCENTER);
        title.clear();
        if (extra != null) {
            extra.draw(graphics, 104, boxY + lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
        }

    }

    private void paintIntro(Graphics graphics) {
        this.paintDialog(graphics, 16);
    }

    private void paintGameOver(Graphics graphics) {
        this.paintBoard(graphics);
        this.paintDialogWithLabel(graphics, 22, this.messageLabel);
    }

    private void paintLevelComplete(Graphics graphics) {
        this.paintBackground(graphics);
    }

    private void paintGetReady(Graphics graphics) {
        this.paintBoard(graphics);
        this.paintDialog(graphics, 24);
    }

    /**
     * The layers are drawn back to front: background, grid tiles, removed tiles in flight, level
     * label, cursor, then the two strips below the board when flagged.
     */
    private void paintBoard(Graphics graphics) {
        graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        this.paintBackground(graphics);
        this.paintTiles(graphics);
        if (this.hasSelection) {
            this.paintSelection(graphics);
        }

        if (this.state != 4) {
            this.levelLabel.draw(graphics, 207, 2, Graphics.TOP | Graphics.RIGHT);
        }

        this.paintCursor(graphics);
        if (this.dirty || this.fullRedraw || this.rowAdded) {
            this.paintStatusBar(graphics);
        }

        if (this.dirty || this.dropPending || this.rowAdded) {
            this.paintNextRow(graphics);
        }

        // Only playing frames reset the area. In other states the full area set on entry stays, so
        // each frame repaints everything.
        if (this.state == 1) {
            this.cursorMoved = false;
            this.rowAdded = false;
            this.dropPending = false;
            this.fullRedraw = false;
            this.dirty = false;
            this.drawWidth = 0;
            this.drawY = 0;
            this.drawX = 0;
            this.clipRect[0] = this.clipRect[1] = this.clipRect[2] = this.clipRect[3] = 0;
            this.cellRange[0] = this.cellRange[1] = this.cellRange[2] = this.cellRange[3] = 0;
        }

    }

    private void paintBackground(Graphics graphics) {
        if (tileImages == null) {
            return;
        }

        // A cleared level shows the level picture without the dark overlay.
        if (this.state != 4) {
            if (tileImages[1] != null) {
                graphics.drawImage(tileImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (tileImages[0] != null) {
            graphics.drawImage(tileImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Fills the strip under the next-row bar. A dirty frame fills down to the screen bottom;
     * otherwise it stops GameMain.statusBarHeight above it. The score and rows labels are centred
     * vertically between top and bottom.
     */
    private void paintStatusBar(Graphics graphics) {
        int top = this.boardBottom + this.barHeight;
        int bottom = 208 - GameMain.statusBarHeight;
        graphics.setColor(27289);
        if (this.dirty) {
            graphics.setClip(0, top, 208, 208 - top);
            graphics.fillRect(0, top, 208, 208 - top);
        } else {
            graphics.setClip(0, top, 208, bottom - top);
            graphics.fillRect(0, top, 208, bottom - top);
        }

        int textY = (top + bottom - this.scoreLabel.lineHeight()) / 2;
        this.scoreLabel.draw(graphics, 2, textY, Graphics.TOP | Graphics.LEFT);
        this.rowsLabel.draw(graphics, 206, textY, Graphics.TOP | Graphics.RIGHT);
    }

    private void paintNextRow(Graphics graphics) {
        // dropRows can exceed the array length for one step before the row is pushed, so it is
        // capped.
        int count = Math.min(this.dropRows, this.columnColors.length);
        // A changed bar is refilled with its border lines. A newly revealed tile only opens a clip
        // over that tile, at index count - 1.
        if (this.dirty | this.rowAdded) {
            graphics.setColor(2569);
            graphics.setClip(0, this.boardBottom, 208, this.barHeight);
            graphics.fillRect(0, this.boardBottom, 208, this.barHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, this.boardBottom, 208, 1);
            graphics.fillRect(0, this.boardBottom + this.barHeight - 1, 208, 1);
        } else if (this.dropPending) {
            graphics.setClip(this.originX + this.tileSize * (count - 1), this.boardBottom + 2, this.tileSize, this.tileSize);
        }

        int x = this.originX;

        for (int index = 0; index < count; ++index) {
            graphics.drawImage(tileImages[2 + this.columnColors[index]], x, this.boardBottom + 2, Graphics.TOP | Graphics.LEFT);
            x += this.tileSize;
        }

    }

    private void paintTiles(Graphics graphics) {
        int col = 0;

        while (col < cols) {
            for (int row = 0; row < rows; ++row) {
                Tile tile = this.grid[row][col];
                // Drawn BOTTOM|LEFT, so tile.y is the tile's lower edge.
                if (tile != null && tile.col >= this.cellRange[0] && tile.col <= this.cellRange[1] && tile.row >= this.cellRange[2] && tile.row <= this.cellRange[3]) {
                    graphics.drawImage(tileImages[2 + tile.kind], this.originX + tile.x, tile.y, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            ++col;
        }

    }

    private void paintCursor(Graphics graphics) {
        if (this.cursorVisible && this.state == 1) {
            int x = this.originX + this.cursorCol * this.tileSize;
            // Row 0 sits just above the bottom margin. In theme 0, row 0 is at 208 - 48 - 16 = 144
            // and row 1 at 128.
            int y = 208 - this.bottomMargin - this.cursorRow * this.tileSize - this.tileSize;
            if (!this.dirty) {
                graphics.setClip(x, y, this.tileSize, this.tileSize);
            }

            graphics.drawImage(this.cursorPressed ? tileImages[7] : tileImages[6], x, y, Graphics.TOP | Graphics.LEFT);
            // The cell drawn here is what the next updateBoard spans from.
            this.cursorCell[0] = this.cursorCol;
            this.cursorCell[1] = this.cursorRow;
        }

    }

    protected final void handleDialogInput(int keys) {
        // One key group toggles between the two choices; the other confirms.
        if ((keys & 0x8203) != 0) {
            if (dialogChoice == 0) {
                dialogChoice = 1;
            } else {
                dialogChoice = 0;
            }
        } else if ((keys & 0x1090) != 0) {
            // Choice 0 resumes the saved state with a full redraw. Choice 1 goes to state 2 and
            // asks GameMain to show its menu.
            if (dialogChoice == 0) {
                this.state = this.previousState;
                this.stateTimer = 0L;
                this.dirty = true;
                this.resetClip();
                GameMain.setSoftKeyLabels(null, Strings.texts[34]);
            } else {
                this.state = 2;
                GameMain.showMenu(false);
            }
        }

    }

    /**
     * Keeps the removed tiles flying out and waits at least 3000 before a confirm key is accepted.
     * State 0 then makes the next tick load the next level through restartGame.
     */
    protected final void advanceLevel(int elapsed, int keys) {
        this.dirty = true;
        this.resetClip();
        if (this.hasSelection) {
            this.updateSelected(elapsed);
        }

        if (this.stateTimer >= 3000L && (keys & 0x1090) != 0) {
            // Past the last level the level stays at 4 and misses rises instead.
            if (this.level < 4) {
                ++this.level;
            } else {
                ++this.misses;
            }

            if (GameMain.maxLevel < this.level) {
                GameMain.maxLevel = this.level;
            }

            GameMain.currentLevel = this.level;
            this.updateLevelLabel();
            this.state = 0;
            this.stateTimer = 0L;
            GameMain.setSoftKeyLabels(null, Strings.texts[34]);
        }

    }

    /**
     * Builds a fresh grid for the current level. Score is kept, and state 2 shows the get ready
     * box.
     */
    protected final void restartGame() {
        SoundManager.stop();
        this.loadLevel(false);
        this.updateRowsLabel();
        this.state = 2;
        this.stateTimer = 0L;
        this.dirty = true;
        this.resetClip();
    }

    protected final void beginPlay() {
        // Play starts once more than 1000 has passed in state 2.
        if (this.stateTimer > 1000L) {
            this.state = 1;
            this.stateTimer = 0L;
            this.dirty = true;
            this.resetClip();
        }

    }

    protected final void handleGameOverInput(int keys) {
        // Keys are ignored for the first 500, so a key held from play does not leave the game over
        // box at once.
        if (this.stateTimer > 500L && ((keys & 16) != 0)) {
            this.stateTimer = 0L;
            GameMain.showMenu(true);
        }

    }

    /**
     * Checks in priority order: the quit key, then the game over and level complete flags set by
     * addRowAtBottom, and only then normal play.
     */
    protected final void updatePlaying(int elapsed, int held, int pressed, int unused) {
        if ((pressed & 0x20) != 0) {
            this.previousState = this.state;
            dialogChoice = 0;
            this.state = 5;
            this.stateTimer = 0L;
            this.dirty = true;
            this.resetClip();
            GameMain.setSoftKeyLabels(Strings.texts[3], null);
        } else if (this.gameOver) {
            this.state = 3;
            this.stateTimer = 0L;
            SoundManager.play(3);
            // The place is stored before updateMessage builds the text from it.
            this.highScorePlace = GameMain.enterHighScore(this.score);
            this.updateMessage();
            this.dirty = true;
            this.resetClip();
            GameMain.setSoftKeyLabels(Strings.texts[1], null);
        } else if (this.levelComplete) {
            this.levelComplete = false;
            this.state = 4;
            this.stateTimer = 0L;
            SoundManager.play(2);
            // Every remaining tile is moved into selection, so advanceLevel animates the board
            // clearing.
            this.collectAllTiles();
            GameMain.setSoftKeyLabels(Strings.texts[18], null);
        } else {
            updateBoard(elapsed, held, pressed, unused);
        }

    }

    /**
     * elapsed is added to stateTimer, so the state delays below use its units. The quit dialog,
     * state 5, does not advance the timer.
     */
    protected final void tick(int elapsed, int held, int pressed, int unused) {
        if (this.state != 5) {
            this.stateTimer += elapsed;
        }

        switch (this.state) {
            case 0:
                this.restartGame();
                break;
            case 1:
                this.updatePlaying(elapsed, held, pressed, unused);
                break;
            case 2:
                this.beginPlay();
                break;
            case 3:
                this.handleGameOverInput(pressed);
                break;
            case 4:
                this.advanceLevel(elapsed, pressed);
                break;
            case 5:
                this.handleDialogInput(pressed);
                break;
            default:
                break;
        }

    }

    protected final void updateBoard(long elapsed, int held, int pressed, int unused) {
        // key repeat: a held key acts again only after 400 ms
        if (held == this.lastKey) {
            if (this.keyHoldTime > 0) {
                this.keyHoldTime = (int) (this.keyHoldTime - elapsed);
                held = 0;
            } else {
                this.keyHoldTime = 400;
            }
        } else {
            this.lastKey = held;
            this.keyHoldTime = 400;
        }

        if ((held & 0x804) != 0) {
            --this.cursorCol;
            // Moving off an edge wraps to the other side without adjusting cursorCell, so the span
            // covers the whole row. For example, col 0 to col cols - 1 spans columns 0 to cols -
            // 1.
            if (this.cursorCol < 0) {
                this.cursorCol = cols - 1;
            } else {
                // Without a wrap, cursorCell moves opposite to the cursor. From column 5 to 4,
                // cursorCell becomes 6 and the span covers columns 4 to 6.
                ++this.cursorCell[0];
            }

            this.cursorMoved = true;
        } else if ((held & 0x2008) != 0) {
            ++this.cursorCol;
            if (this.cursorCol >= cols) {
                this.cursorCol = 0;
            } else {
                --this.cursorCell[0];
            }

            this.cursorMoved = true;
        } else if ((held & 0x8002) != 0) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = rows - 1;
            } else {
                ++this.cursorCell[1];
            }

            this.cursorMoved = true;
        } else if ((held & 0x201) != 0) {
            ++this.cursorRow;
            if (this.cursorRow >= rows) {
                this.cursorRow = 0;
            } else {
                --this.cursorCell[1];
            }

            this.cursorMoved = true;
        }

        // Keeps the row span from starting below row 0.
        if (this.cursorCell[1] < 0) {
            this.cursorCell[1] = 0;
        }

        // A removal has ended when all three animations are idle; only then can a new press
        // select.
        if (this.cursorPressed && !this.hasSelection && !this.falling && !this.shifting) {
            this.cursorPressed = false;
        }

        if ((pressed & 0x1090) != 0 && !this.cursorPressed) {
            this.cursorPressed = true;
            this.selectGroup();
        }


        // The phases run in order: selection flying out, falling, then shifting. Each animated
        // frame asks for a full board redraw.
        if (this.cursorPressed) {
            if (this.hasSelection) {
                updateSelected((int) elapsed);
                this.dirty = true;
                this.resetClip();
            }

            if (this.falling) {
                updateFalling((int) elapsed);
                this.dirty = true;
                this.resetClip();
            }

            if (this.shifting) {
                updateMoving((int) elapsed);
                this.dirty = true;
                this.resetClip();
            }
        } else {
            // The next row only advances while no removal is running.
            this.advanceDropTimer((int) elapsed);
        }

        if (!this.dirty) {
            // A pushed row moves every tile, so the whole board area is used.
            if (this.rowAdded) {
                this.resetClip();
                return;
            }

            // dirty area spans the previous and the current cursor cell
            if (this.cursorCol > this.cursorCell[0]) {
                this.clipRect[0] = this.drawX = this.originX + this.cursorCell[0] * this.tileSize;
                this.clipRect[2] = this.drawWidth = (this.cursorCol - this.cursorCell[0] + 1) * this.tileSize;
                this.cellRange[0] = this.cursorCell[0];
                this.cellRange[1] = this.cursorCol;
            } else {
                this.clipRect[0] = this.drawX = this.originX + this.cursorCol * this.tileSize;
                this.clipRect[2] = this.drawWidth = (this.cursorCell[0] - this.cursorCol + 1) * this.tileSize;
                this.cellRange[1] = this.cursorCell[0];
                this.cellRange[0] = this.cursorCol;
            }

            // A higher row has a smaller y, so the top comes from the higher row. In theme 0, rows
            // 2 to 3 give y = 208 - 48 - 48 - 16 = 96 and a height of 32.
            if (this.cursorRow > this.cursorCell[1]) {
                this.clipRect[1] = this.drawY = 208 - this.bottomMargin - this.cursorRow * this.tileSize - this.tileSize;
                this.clipRect[3] = (this.cursorRow - this.cursorCell[1] + 1) * this.tileSize;
                this.cellRange[2] = this.cursorCell[1];
                this.cellRange[3] = this.cursorRow;
            } else {
                this.clipRect[1] = this.drawY = 208 - this.bottomMargin - this.cursorCell[1] * this.tileSize - this.tileSize;
                this.clipRect[3] = (this.cursorCell[1] - this.cursorRow + 1) * this.tileSize;
                this.cellRange[3] = this.cursorCell[1];
                this.cellRange[2] = this.cursorRow;
            }

            // After a score change only drawX and drawWidth widen to the full screen. drawY drops
            // to the board bottom when nothing else changed.
            if (this.fullRedraw) {
                this.drawX = 0;
                this.drawWidth = 208;
                if (!this.rowAdded && !this.hasSelection && !this.cursorMoved) {
                    this.drawY = 208 - this.bottomMargin;
                }

            } else {
                if (this.dropPending) {
                    // Index of the newest revealed tile, clamped to the array. For example,
                    // dropRows 3 gives index 2.
                    int lastIndex = this.dropRows < this.columnColors.length ? this.dropRows - 1 : this.columnColors.length - 1;
                    if (lastIndex < 0) {
                        lastIndex = 0;
                    }

                    if (this.hasSelection) {
                        return;
                    }

                    // With a cursor move the draw span is widened to include that tile's column.
                    // Otherwise it is just that tile in the bar, 2 px below the board bottom.
                    if (this.cursorMoved) {
                        int tileX = this.originX + lastIndex * this.tileSize;
                        if (this.drawX > tileX) {
                            this.drawWidth += this.drawX - tileX;
                            this.drawX = tileX;
                        } else if (this.drawX + this.drawWidth < tileX + this.tileSize) {
                            this.drawWidth = tileX + this.tileSize - this.drawX;
                        }

                        return;
                    }

                    this.drawX = this.originX + lastIndex * this.tileSize;
                    this.drawWidth = this.tileSize;
                    this.drawY = 208 - this.bottomMargin + 2;

                }
            }
        } else {
            this.resetClip();
        }
    }

    /**
     * Covers the board area down to boardBottom and all cells, but not the bars below it.
     * resetView covers the full screen instead.
     */
    public final void resetClip() {
        this.drawY = 0;
        this.drawX = 0;
        this.clipRect[1] = 0;
        this.clipRect[0] = 0;
        this.drawWidth = 208;
        this.clipRect[2] = 208;
        this.clipRect[3] = 208 - this.bottomMargin;
        this.cellRange[0] = 0;
        this.cellRange[1] = cols - 1;
        this.cellRange[2] = 0;
        this.cellRange[3] = rows - 1;
    }

    /**
     * Pushes every column up one row and fills row 0 from columnColors. If the top row already
     * holds a tile, the game ends instead. When rowsLeft reaches 0 the level is complete.
     * updatePlaying acts on either flag on the next tick. Each row pushed in shortens dropDelay by
     * 4.
     */
    private void addRowAtBottom() {
        this.rowAdded = true;
        // A tile in the second-highest row only picks the sound played after the push.
        boolean nearlyFull = false;

        int col;
        for (col = 0; col < cols; ++col) {
            if (this.grid[rows - 2][col] != null) {
                nearlyFull = true;
                break;
            }
        }

        // A full top row ends the game before anything moves, and rowsLeft is not counted down.
        for (col = 0; col < cols; ++col) {
            if (this.grid[rows - 1][col] != null) {
                this.gameOver = true;
                return;
            }
        }

        --this.rowsLeft;
        this.updateRowsLabel();
        // The last counted row completes the level without being pushed in.
        if (this.rowsLeft <= 0) {
            this.levelComplete = true;
        } else {
            dropDelay -= 4;
            for (byte column = 0; column < cols; ++column) {
                // Copying runs from the top down, so each tile moves exactly once. The top row's
                // old content is overwritten, and it was checked empty above. y shrinks because
                // screen y grows downward.
                for (byte row = (byte) (rows - 2); row >= 0; row--) {
                    Tile tile = this.grid[row + 1][column] = this.grid[row][column];
                    if (tile != null) {
                        ++tile.row;
                        tile.y -= this.tileSize;
                    }
                }

                // The new bottom row takes its kinds from columnColors.
                this.grid[0][column] = Tile.create((byte) 0, column, this.columnColors[column]);
            }

            SoundManager.play(nearlyFull ? 1 : 4);
        }
    }

    private void advanceDropTimer(int elapsed) {
        this.dropTimer += elapsed;
        if (this.dropTimer > dropDelay) {
            // Several whole delays can pass in one step. With dropDelay 750 and 1600 accumulated,
            // dropRows rises by 2 and 100 carries over.
            this.dropRows = (byte) (this.dropRows + this.dropTimer / dropDelay);
            this.dropTimer %= dropDelay;
            // The row is pushed on the step after all cols tiles are shown, because the test is
            // greater than.
            if (this.dropRows > cols) {
                this.addRowAtBottom();
                this.dropRows = 0;

                for (int col = 0; col < cols; ++col) {
                    // The remainder lies in -3 to 3, so abs gives kinds 0 to 3.
                    this.columnColors[col] = (byte) Math.abs(this.random.nextInt() % 4);
                }

                // With no misses, matching always applies. Otherwise it applies when a random
                // remainder modulo misses + 1 is 0, so more misses make it rarer.
                boolean matchColumns = this.misses == 0 || this.random.nextInt() % (this.misses + 1) == 0;
                if (theme == 0 && matchColumns) {
                    int col;
                    for (col = 0; col < cols; ++col) {
                        if (this.grid[rows - 2][col] != null) {
                            // For a column filled up to the second-highest row, the next row
                            // copies the kind now at its bottom into this column and the next one,
                            // then skips that next column. In the last column, the copy goes to
                            // the previous column instead.
                            this.columnColors[col] = this.grid[0][col].kind;
                            ++col;
                            if (col < cols) {
                                this.columnColors[col] = this.columnColors[col - 1];
                            } else {
                                --col;
                                this.columnColors[col - 1] = this.columnColors[col];
                            }
                        }
                    }
                }
            } else {
                // No push yet; paintBoard redraws only the newly revealed tile.
                this.dropPending = true;
            }
        }

    }

    /**
     * Steps every falling tile. The phase ends once no tile is moving, and column closing
     * then starts.
     */
    private void updateFalling(int elapsed) {
        boolean done = true;
        int count = this.fallingTiles.size();

        for (int index = 0; index < count; ++index) {
            Tile tile = (Tile) this.fallingTiles.elementAt(index);
            tile.step(elapsed);
            if (done && tile.moving) {
                done = false;
            }
        }

        if (done) {
            this.fallingTiles.removeAllElements();
            this.falling = false;
            this.shiftColumns();
        }

    }

    /**
     * Steps the column-closing tiles. When none is moving, the removal's last phase ends.
     */
    private void updateMoving(int elapsed) {
        boolean done = true;
        int count = this.movingTiles.size();

        for (int index = 0; index < count; ++index) {
            Tile tile = (Tile) this.movingTiles.elementAt(index);
            tile.step(elapsed);
            if (done && tile.moving) {
                done = false;
            }
        }

        if (done) {
            this.shifting = false;
            this.movingTiles.removeAllElements();
        }

    }

    /**
     * Steps the flying tiles. When none is moving, the list is emptied and hasSelection clears.
     */
    private void updateSelected(int elapsed) {
        boolean done = true;
        int count = this.selection.size();

        for (int index = 0; index < count; ++index) {
            Tile tile = (Tile) this.selection.elementAt(index);
            tile.step(elapsed);
            if (done && tile.moving) {
                done = false;
            }
        }

        if (done) {
            this.hasSelection = false;
            this.selection.clear();
        }

    }

    private void paintSelection(Graphics graphics) {
        int first = 0;
        int last = this.selection.size() - 1;

        for (int index = first; index <= last; ++index) {
            // Drawn from last to first, so tiles earlier in the list end up on top.
            Tile tile = (Tile) this.selection.elementAt(last - index);
            if (tile != null) {
                graphics.drawImage(tileImages[2 + tile.kind], this.originX + tile.x, tile.y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

    }

    private void scoreSelection() {
        int count = this.selection.size();
        // Under 10 tiles, the score is 2 to the power of the count: 3 tiles give 8, 9 give 512.
        // From 10 tiles on it is 1024 + 8 per tile, so 10 give 1104.
        this.score += count < 10 ? 1 << count : 1024 + 8 * count;
        this.updateScoreLabel();
        this.fullRedraw = true;

        for (int index = 0; index < count; ++index) {
            Tile tile = (Tile) this.selection.elementAt(index);
            // Each tile is told to leave after its own index, which staggers the exits.
            tile.leaveAfter(index);
        }

    }

    private void settleColumns() {
        this.fallingTiles.removeAllElements();

        int row;
        for (int col = 0; col < cols; ++col) {
            // Scans marked columns from the bottom. gap counts empty cells so far as a negative
            // number, and each later tile moves down by that many rows. For example, tiles at rows
            // 0 and 3 with two holes between them move the upper tile to row 1.
            if ((this.columnMask & 1 << col) != 0) {
                byte gap = 0;
                row = 0;

                while (row < rows) {
                    Tile tile = this.grid[row][col];
                    if (tile == null) {
                        --gap;
                    } else if (gap < 0) {
                        this.grid[row][col] = null;
                        this.grid[row + gap][col] = tile;
                        tile.dropBy(gap);
                        this.fallingTiles.addElement(tile);
                    }

                    ++row;
                }
            }
        }

        // With nothing to drop, column closing starts at once. Otherwise updateFalling starts it
        // when the fall has ended.
        if (this.fallingTiles.size() > 0) {
            this.falling = true;
        } else {
            this.shiftColumns();
        }
    }

    // closes empty columns by moving the outer columns toward the middle
    private void shiftColumns() {
        this.movingTiles.removeAllElements();
        // Addition binds tighter than the shift, so 13 columns give middle 7.
        int middle = 1 + cols >> 1;
        byte shift = 0;

        int col;
        int row;
        Tile tile;
        // Scans outward to the right from middle. An empty bottom cell is taken as an empty column
        // and adds one step of leftward shift. Each filled column is moved left by the shift built
        // up so far, one tile per row until the first gap.
        for (col = middle; col < cols; ++col) {
            if (this.grid[0][col] == null) {
                --shift;
            } else if (shift != 0) {
                row = 0;

                while (row < rows && this.grid[row][col] != null) {
                    tile = this.grid[row][col + shift] = this.grid[row][col];
                    this.grid[row][col] = null;
                    tile.shiftBy(shift);
                    this.movingTiles.addElement(tile);
                    ++row;
                }
            }
        }

        shift = 0;

        // The same scan to the left of middle moves columns rightward. If nothing moves, shifting
        // stays false and the removal ends this frame.
        for (col = middle - 1; col >= 0; --col) {
            if (this.grid[0][col] == null) {
                ++shift;
            } else if (shift != 0) {
                row = 0;

                while (row < rows && this.grid[row][col] != null) {
                    tile = this.grid[row][col + shift] = this.grid[row][col];
                    this.grid[row][col] = null;
                    tile.shiftBy(shift);
                    this.movingTiles.addElement(tile);
                    ++row;
                }
            }
        }

        if (this.movingTiles.size() > 0) {
            this.shifting = true;
        }

    }

    /**
     * Drops the board and its tile lists and clears the static tileImages shared with paint.
     * loadLevel calls it before building a new board.
     */
    public final void release() {
        tileImages = null;
        int row;
        int col;
        if (this.grid != null) {
            for (row = 0; row < this.grid.length; ++row) {
                for (col = 0; col < this.grid[row].length; ++col) {
                    if (this.grid[row][col] != null) {
                        this.grid[row][col].dispose();
                    }

                    this.grid[row][col] = null;
                }

                this.grid[row] = null;
            }
        }

        this.grid = null;
        this.columnColors = null;
        this.searchStack.removeAllElements();
        this.fallingTiles.removeAllElements();
        this.movingTiles.clear();
        this.selection.clear();
        System.gc();
    }

    /**
     * Fills both six-image tilesets from GameMain.loadImage. loadLevel copies from these, so this
     * must run first.
     */
    public static final void loadTiles() {
        tilesetA = new Image[6];
        tilesetA[0] = GameMain.loadImage(3003, 219, 0);
        tilesetA[1] = GameMain.loadImage(3222, 221, 0);
        tilesetA[2] = GameMain.loadImage(3443, 204, 0);
        tilesetA[3] = GameMain.loadImage(3647, 250, 0);
        tilesetA[4] = GameMain.loadImage(3897, 260, 0);
        tilesetA[5] = GameMain.loadImage(4157, 234, 0);
        tilesetB = new Image[6];
        tilesetB[0] = GameMain.loadImage(4391, 202, 0);
        tilesetB[1] = GameMain.loadImage(4593, 203, 0);
        tilesetB[2] = GameMain.loadImage(4796, 192, 0);
        tilesetB[3] = GameMain.loadImage(4988, 220, 0);
        tilesetB[4] = GameMain.loadImage(5208, 139, 0);
        tilesetB[5] = GameMain.loadImage(5347, 125, 0);
    }

    /**
     * Nulls the entries but keeps both arrays, so a later loadLevel would copy null images.
     */
    public static final void unloadTiles() {
        int index;
        if (tilesetB != null) {
            for (index = 0; index < tilesetB.length; ++index) {
                tilesetB[index] = null;
            }
        }

        if (tilesetA != null) {
            for (index = 0; index < tilesetA.length; ++index) {
                tilesetA[index] = null;
            }
        }

    }

    /**
     * With restored set, grid size, contents and rowsLeft come from GameMain's saved fields;
     * otherwise a new random board is built for level and theme. Both ends leave the cursor
     * centred and a full redraw pending.
     */
    private void loadLevel(boolean restored) {
        this.release();
        tileImages = new Image[8];
        int index;
        // Theme 0 uses 16 px tiles above a 48 px margin; other themes use 13 px tiles above 52 px.
        if (this.theme == 0) {
            for (index = 2; index < tileImages.length; ++index) {
                tileImages[index] = tilesetA[index - 2];
            }

            this.tileSize = 16;
            this.bottomMargin = 48;
        } else {
            for (index = 2; index < tileImages.length; ++index) {
                tileImages[index] = tilesetB[index - 2];
            }

            this.tileSize = 13;
            this.bottomMargin = 52;
        }

        this.boardBottom = 208 - this.bottomMargin;
        this.barHeight = this.tileSize + 4;
        // The level picture is looked up by the one-based level number as text.
        tileImages[0] = GameMain.loadNamedImage("" + (this.level + 1));
        tileImages[1] = Image.createImage(208, 208 - this.bottomMargin);
        int[] xs = new int[]{0, 208, 208, 0};
        int[] ys = new int[]{0, 0, 208 - this.bottomMargin, 208 - this.bottomMargin};
        // board background: level picture under a translucent black overlay
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(tileImages[1].getGraphics());
        directGraphics.drawImage(tileImages[0], 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        directGraphics.fillPolygon(xs, 0, ys, 0, 4, -1895825408);
        if (restored) {
            cols = GameMain.savedCols;
            rows = GameMain.savedRows;
        } else {
            // Theme 0 gives 208 / 16 = 13 columns and 160 / 16 = 10 rows. Theme 1 gives 16 columns
            // and 156 / 13 = 12 rows.
            cols = 208 / this.tileSize;
            rows = (208 - this.bottomMargin) / this.tileSize;
        }

        int spare = 208 - this.bottomMargin - rows * this.tileSize;
        // An extra row is added when the leftover height is more than three quarters of a tile.
        if (spare * 4 > this.tileSize * 3) {
            ++rows;
        }

        // Tile reads these statics to turn rows and columns into pixels.
        Tile.tileSize = this.tileSize;
        Tile.gridHeight = 208 - this.bottomMargin;
        // Centres the grid; both themes fill the full 208 px, so this is 0 for them.
        this.originX = 208 - cols * this.tileSize >> 1;
        this.grid = new Tile[rows][cols];
        this.columnColors = new byte[cols];
        // Theme 0 on level 0 fills 5 + 0 + 1 - 2 = 4 rows. rowsLeft is 10 on level 0, 17 on level
        // 3 and 20 on level 4.
        int filledRows = (rows >> 1) + this.level + 1;
        this.rowsLeft = 10 + this.level * 2 + this.level / 2;
        if (this.theme == 0) {
            filledRows -= 2;
        }

        // Keeps the top row empty, because addRowAtBottom ends the game when it is full.
        if (filledRows >= rows) {
            filledRows = rows - 1;
        }

        byte row;
        byte kind;
        byte col;
        if (restored) {
            this.rowsLeft = GameMain.savedRowsLeft;

            for (col = 0; col < cols; ++col) {
                kind = 0;

                for (row = 0; row < rows; ++row) {
                    // A negative saved kind marks an empty cell. The next-row kind becomes the
                    // highest saved kind in the column, or 0 if the column is empty.
                    if (GameMain.savedGrid[row][col] >= 0) {
                        kind = GameMain.savedGrid[row][col];
                        this.grid[row][col] = Tile.create(row, col, kind);
                    } else {
                        this.grid[row][col] = null;
                    }
                }

                this.columnColors[col] = kind < 0 ? 0 : kind;
            }
        } else {
            for (col = 0; col < cols; ++col) {
                kind = 0;

                for (row = 0; row < rows; ++row) {
                    if (row < filledRows) {
                        // The remainder lies in -3 to 3 and is made non-negative. columnColors
                        // keeps the last kind generated, the top filled tile.
                        kind = (byte) (this.random.nextInt() % 4);
                        if (kind < 0) {
                            kind = (byte) (-kind);
                        }

                        this.grid[row][col] = Tile.create(row, col, kind);
                    } else {
                        this.grid[row][col] = null;
                    }
                }

                this.columnColors[col] = kind;
            }
        }

        this.cursorCol = cols >> 1;
        this.cursorRow = rows >> 1;
        this.cursorVisible = true;
        this.cursorPressed = false;
        this.resetView();
    }

    /**
     * Unlike resetClip, this opens the whole screen, clears every extra-strip flag and marks the
     * frame dirty. It also aligns cursorCell with the cursor so the next span starts fresh.
     */
    public final void resetView() {
        this.cursorMoved = this.rowAdded = this.dropPending = this.fullRedraw = false;
        this.dirty = true;
        this.cursorCell[0] = this.cursorCol;
        this.cursorCell[1] = this.cursorRow;
        this.drawX = 0;
        this.clipRect[0] = 0;
        this.drawY = 0;
        this.clipRect[1] = 0;
        this.drawWidth = 208;
        this.clipRect[2] = 208;
        this.clipRect[3] = 208;
        this.cellRange[0] = 0;
        this.cellRange[1] = cols - 1;
        this.cellRange[2] = 0;
        this.cellRange[3] = rows - 1;
    }

    /**
     * Same entry into the quit dialog as the quit key in updatePlaying, for callers outside the
     * tick loop.
     */
    final void pause() {
        this.previousState = this.state;
        dialogChoice = 0;
        this.state = 5;
        this.stateTimer = 0L;
        this.dirty = true;
        this.resetClip();
        GameMain.setSoftKeyLabels(Strings.texts[3], null);
    }

    final void requestRedraw() {
        this.dirty = true;
        this.resetClip();
    }

    private void collectAllTiles() {
        this.selection.clear();

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                Tile tile = this.grid[row][col];
                if (tile != null) {
                    this.selection.addElement(tile);
                    this.grid[row][col] = null;
                    // The exit delay grows with col + row, so tiles leave in diagonal waves from
                    // the bottom-left corner.
                    tile.leaveAfter(col + row);
                }
            }
        }

        this.hasSelection = true;
    }

    // flood fill from the cursor over neighbouring tiles of the same kind
    private void selectGroup() {
        Tile tile = this.grid[this.cursorRow][this.cursorCol];
        if (tile != null) {
            byte kind = tile.kind;
            this.selection.clear();
            this.searchStack.push(tile);

            while (!this.searchStack.empty()) {
                tile = (Tile) this.searchStack.pop();
                // A tile can be pushed twice before it is visited, so repeats are dropped when
                // popped.
                if (!this.selection.contains(tile.row, tile.col)) {
                    this.selection.addElement(tile);
                    if (tile.row > 0 && this.grid[tile.row - 1][tile.col] != null && this.grid[tile.row - 1][tile.col].kind == kind && !this.selection.contains(tile.row - 1, tile.col)) {
                        this.searchStack.push(this.grid[tile.row - 1][tile.col]);
                    }

                    if (tile.col > 0 && this.grid[tile.row][tile.col - 1] != null && this.grid[tile.row][tile.col - 1].kind == kind && !this.selection.contains(tile.row, tile.col - 1)) {
                        this.searchStack.push(this.grid[tile.row][tile.col - 1]);
                    }

                    if (tile.row < rows - 1 && this.grid[tile.row + 1][tile.col] != null && this.grid[tile.row + 1][tile.col].kind == kind && !this.selection.contains(tile.row + 1, tile.col)) {
                        this.searchStack.push(this.grid[tile.row + 1][tile.col]);
                    }

                    if (tile.col < cols - 1 && this.grid[tile.row][tile.col + 1] != null && this.grid[tile.row][tile.col + 1].kind == kind && !this.selection.contains(tile.row, tile.col + 1)) {
                        this.searchStack.push(this.grid[tile.row][tile.col + 1]);
                    }
                }
            }

            // Only groups of three or more are removed. Their cells are cleared and their columns
            // marked before scoring and settling begin the removal chain.
            if (this.selection.size() >= 3) {
                this.columnMask = 0;

                for (int index = 0; index < this.selection.size(); ++index) {
                    Tile selected = (Tile) this.selection.elementAt(index);
                    this.grid[selected.row][selected.col] = null;
                    this.columnMask |= 1 << selected.col;
                }

                this.hasSelection = true;
                this.scoreSelection();
                this.settleColumns();
                return;
            }
        }

        // An empty cell or a small group ends the press at once, so the next press can select
        // again.
        this.cursorPressed = false;
        this.selection.removeAllElements();
    }
}
