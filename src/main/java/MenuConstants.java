/**
 * Menu baseline, 81 pixels above the screen's bottom edge.
 */
interface MenuConstants {
    int MENU_Y = MathUtil.screenHeight - 81;
}
