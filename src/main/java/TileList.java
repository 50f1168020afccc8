import java.util.Vector;

/**
 * A list of tiles that can tell whether it holds the tile of a cell.
 */
final class TileList extends Vector {

    boolean contains(int row, int col) {
        for (int index = size() - 1; index >= 0; --index) {
            Tile tile = (Tile) elementAt(index);
            if (tile.row == row && tile.col == col) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        removeAllElements();
    }
}
