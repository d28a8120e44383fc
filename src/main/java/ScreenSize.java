/**
 * Screen width and height, copied once from MathUtil at initialization.
 */
interface ScreenSize {
    int SCREEN_WIDTH = MathUtil.screenWidth;
    int SCREEN_HEIGHT = MathUtil.screenHeight;
}
