/** The menu dialogs: rows of (text id, face) pairs. */
final class Layout2 {
    // Rows 4 and 14: race screen, 5: cup list, 7 + car: car screen, 15: new cup, 16: new car.
    static final int[][] dialogs = {
        null,
        null,
        null,
        null,
        {293, 0, 294, 0},
        {295, 0, 296, 0},
        null,
        {298, 0},
        {299, 0},
        {300, 0},
        {301, 0},
        {302, 0},
        {303, 0},
        {304, 0},
        {297, 0},
        {305, 0},
        {306, 0}
    };
}
