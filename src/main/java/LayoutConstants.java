/**
 * Anchor points of a 200 by 180 box centred on screen; subtraction binds before >>, so a 240-pixel
 * width gives left 20 and right 220.
 */
interface LayoutConstants {
    int TOP_CENTER_X = MathUtil.screenWidth >> 1;
    int TOP_CENTER_Y = MathUtil.screenHeight - 180 >> 1;
    int TOP_LEFT_X = MathUtil.screenWidth - 200 >> 1;
    int TOP_LEFT_Y = TOP_CENTER_Y;
    int TOP_RIGHT_X = MathUtil.screenWidth + 200 >> 1;
    int TOP_RIGHT_Y = TOP_CENTER_Y;
    int BOTTOM_Y = MathUtil.screenHeight + 180 >> 1;
    int BOTTOM_LEFT_X = TOP_LEFT_X;
    int BOTTOM_LEFT_Y = BOTTOM_Y;
    int BOTTOM_RIGHT_X = TOP_RIGHT_X;
    int BOTTOM_RIGHT_Y = BOTTOM_Y;
    int MIDDLE_LEFT_X = TOP_LEFT_X;
    int MIDDLE_Y = MathUtil.screenHeight >> 1;
    int MIDDLE_RIGHT_X = TOP_RIGHT_X;
}
