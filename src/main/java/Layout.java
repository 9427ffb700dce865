/** Screen positions of the menus and the HUD. */
final class Layout {
    static final boolean softKeysSwapped = false;
    /**
     * Together with softKeyY these hold the same 176, 208 as Popup.x and Popup.y.
     */
    static final int softKeyX = 176;
    static final int softKeyY = 208;
    static final int viewWidth = Config.screenWidth;
    /**
     * All seven HUD panels share x 96.
     */
    static final int duelPanelX = 96;
    static final int distancePanelX = 96;
    static final int countPanelX = 96;
    static final int timerPanelX = 96;
    static final int goalPanelX = 96;
    static final int scorePanelX = 96;
    static final int checkpointPanelX = 96;
    static final int popupX = 88;
    static final int popupY = 80;
    static final int viewTop = 47;
    /**
     * Tied to Config.horizonY, so the view ends at the horizon row.
     */
    static final int viewBottom = Config.horizonY;
    static final int messageX = 0;
    static final int messageCenterX = 198;
    static final int loadingBarWidth = 140;
    /**
     * A fixed-point value: 3 shifted left by Config.fixedShift, that is 3 whole units.
     */
    static final int introDelay = 3 << Config.fixedShift;
    static final int pageCounterY = 170;
    static final int textBoxY = 92;
    static final int textBoxWidth = 160;
    static final int footerHeight = 8;
}
