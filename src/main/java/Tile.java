import java.util.Vector;

/**
 * One tile of the board. row and col name its cell, row 0 being the bottom line; x and y are where
 * it is drawn, y being its lower edge (gridHeight - row * tileSize). dropBy and shiftBy put it in a
 * new cell at once, and step then moves x and y there over the next frames. moving is true while
 * the tile still moves.
 */
final class Tile {
    static int tileSize = 16;
    static int gridHeight = 160;
    private static final Vector pool = new Vector();
    byte row;
    byte col;
    byte kind;
    int x;
    int y;
    boolean moving;
    /**
     * Steps still to wait before a tile that has left the grid starts to fall out.
     */
    private int delay;
    private boolean leaving;

    static Tile create(byte row, byte col, byte kind) {
        Tile tile;
        if (pool.isEmpty()) {
            tile = new Tile();
        } else {
            tile = (Tile) pool.lastElement();
            pool.removeElementAt(pool.size() - 1);
        }
        tile.row = row;
        tile.col = col;
        tile.kind = kind;
        tile.x = col * tileSize;
        tile.y = gridHeight - row * tileSize;
        tile.moving = false;
        tile.delay = 0;
        tile.leaving = false;
        return tile;
    }

    void dispose() {
        pool.addElement(this);
    }

    void dropBy(byte rows) {
        row += rows;
        moving = true;
    }

    void shiftBy(byte cols) {
        col += cols;
        moving = true;
    }

    /**
     * Sends a tile that has left the grid out below the board, after the given number of steps.
     */
    void leaveAfter(int steps) {
        delay = steps;
        leaving = true;
        moving = true;
    }

    void step(int elapsed) {
        if (delay > 0) {
            --delay;
            return;
        }
        // one pixel a step, and one more for every 4 ms of it
        int distance = 1 + elapsed / 4;
        x = approach(x, col * tileSize, distance);
        // A leaving tile ends with its upper edge on the board's lower edge, out of sight.
        int targetY = leaving ? gridHeight + tileSize : gridHeight - row * tileSize;
        y = approach(y, targetY, distance);
        moving = x != col * tileSize || y != targetY;
    }

    private static int approach(int from, int to, int distance) {
        if (from < to) {
            return Math.min(from + distance, to);
        }
        return Math.max(from - distance, to);
    }
}
