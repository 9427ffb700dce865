/** The menu dialogs: rows of (text id, face) pairs. */
final class Layout2 {
    static final int[][] dialogs = new int[17][];
}
