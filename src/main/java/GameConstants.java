/**
 * Shared numeric constants. Values of the form n << GameFlags.scaleShift give n in the game's
 * fixed-point scale, and the rest derive layout sizes from MathUtil.screenWidth and screenHeight.
 * As interface fields they are implicitly public static final and are computed once, when the
 * interface is first initialized, so the screen size and the shift must already be final by then.
 * Names with suffixes such as _SECOND or _THIRD hold the same value as their base name.
 * Implementing classes such as EntityPool use the names unqualified.
 */
interface GameConstants {
    /**
     * FP_250 is 250 times 2 to the power scaleShift, and every FP_n below follows the same rule.
     */
    int FP_250 = 250 << GameFlags.scaleShift;
    int FP_480 = 480 << GameFlags.scaleShift;
    int FP_350 = 350 << GameFlags.scaleShift;
    int FP_60 = 60 << GameFlags.scaleShift;
    int FP_75 = 75 << GameFlags.scaleShift;
    int FP_170 = 170 << GameFlags.scaleShift;
    int FP_80 = 80 << GameFlags.scaleShift;
    int FP_120 = 120 << GameFlags.scaleShift;
    /**
     * Copied once at initialization, so later changes to MathUtil's screen size do not reach
     * these.
     */
    int SCREEN_W = MathUtil.screenWidth;
    int SCREEN_H = MathUtil.screenHeight;
    /**
     * Ceiling of width over 16 plus two spare columns: a 240-pixel width gives 15 + 2 = 17.
     */
    int TILE_COLUMNS = (SCREEN_W + 16 - 1) / 16 + 2;
    /**
     * Same ceiling for height with four spare rows: a 320-pixel height gives 20 + 4 = 24.
     */
    int TILE_ROWS = (SCREEN_H + 16 - 1) / 16 + 4;
    int FP_24 = 24 << GameFlags.scaleShift;
    int FP_100 = 100 << GameFlags.scaleShift;
    int SCREEN_W_MINUS_20 = MathUtil.screenWidth - 20;
    /**
     * Half the height plus 40: a 320-pixel height gives 200.
     */
    int HALF_SCREEN_H_PLUS_40 = (MathUtil.screenHeight >> 1) + 40;
    int FP_20 = 20 << GameFlags.scaleShift;
    int FP_15 = 15 << GameFlags.scaleShift;
    int FP_25 = 25 << GameFlags.scaleShift;
    int FP_10 = 10 << GameFlags.scaleShift;
    /**
     * Zero at any shift.
     */
    int FP_0 = 0 << GameFlags.scaleShift;
    int FP_7 = 7 << GameFlags.scaleShift;
    int FP_2 = 2 << GameFlags.scaleShift;
    int FP_2_SECOND = 2 << GameFlags.scaleShift;
    /**
     * The shift acts on -2 itself, giving -2 times 2 to the scaleShift, the same as -(2 <<
     * scaleShift).
     */
    int FP_MINUS_2 = -2 << GameFlags.scaleShift;
    int FP_MINUS_2_SECOND = -2 << GameFlags.scaleShift;
    int FP_3 = 3 << GameFlags.scaleShift;
    int FP_2_THIRD = 2 << GameFlags.scaleShift;
    int FP_2_FOURTH = 2 << GameFlags.scaleShift;
    int FP_140 = 140 << GameFlags.scaleShift;
    int FP_85 = 85 << GameFlags.scaleShift;
    int FP_30 = 30 << GameFlags.scaleShift;
    int FP_15_SECOND = 15 << GameFlags.scaleShift;
    int FP_3_SECOND = 3 << GameFlags.scaleShift;
    int FP_200 = 200 << GameFlags.scaleShift;
    int FP_14 = 14 << GameFlags.scaleShift;
    int FP_15_THIRD = 15 << GameFlags.scaleShift;
    int FP_25_SECOND = 25 << GameFlags.scaleShift;
    int FP_150 = 150 << GameFlags.scaleShift;
    int FP_22 = 22 << GameFlags.scaleShift;
    int FP_16 = 16 << GameFlags.scaleShift;
    int FP_20_SECOND = 20 << GameFlags.scaleShift;
    int FP_95 = 95 << GameFlags.scaleShift;
    int FP_32 = 32 << GameFlags.scaleShift;
    int FP_16_SECOND = 16 << GameFlags.scaleShift;
    /**
     * Negated after shifting, which equals -61 << scaleShift.
     */
    int FP_MINUS_61 = -(61 << GameFlags.scaleShift);
    int FP_70 = 70 << GameFlags.scaleShift;
    int FP_36 = 36 << GameFlags.scaleShift;
    int FP_100_SECOND = 100 << GameFlags.scaleShift;
    int FP_800 = 800 << GameFlags.scaleShift;
    int FP_20_THIRD = 20 << GameFlags.scaleShift;
    int FP_300 = 300 << GameFlags.scaleShift;
    int FP_350_SECOND = 350 << GameFlags.scaleShift;
    int FP_50 = 50 << GameFlags.scaleShift;
    int FP_100_THIRD = 100 << GameFlags.scaleShift;
    int FP_250_SECOND = 250 << GameFlags.scaleShift;
    int FP_15_FOURTH = 15 << GameFlags.scaleShift;
    int FP_40 = 40 << GameFlags.scaleShift;
    int FP_30_SECOND = 30 << GameFlags.scaleShift;
    int FP_MINUS_12 = -(12 << GameFlags.scaleShift);
    int FP_720 = 720 << GameFlags.scaleShift;
    int FP_720_SECOND = 720 << GameFlags.scaleShift;
    int FP_1000 = 1000 << GameFlags.scaleShift;
    int FP_35 = 35 << GameFlags.scaleShift;
    int FP_10_SECOND = 10 << GameFlags.scaleShift;
    int FP_40_SECOND = 40 << GameFlags.scaleShift;
    int FP_10_THIRD = 10 << GameFlags.scaleShift;
    int FP_40_THIRD = 40 << GameFlags.scaleShift;
    int FP_20_FOURTH = 20 << GameFlags.scaleShift;
    int FP_150_SECOND = 150 << GameFlags.scaleShift;
    int FP_80_SECOND = 80 << GameFlags.scaleShift;
    int FP_100_FOURTH = 100 << GameFlags.scaleShift;
    int FP_150_THIRD = 150 << GameFlags.scaleShift;
    int FP_30_THIRD = 30 << GameFlags.scaleShift;
    int FP_50_SECOND = 50 << GameFlags.scaleShift;
    int FP_10_FOURTH = 10 << GameFlags.scaleShift;
    int FP_10_FIFTH = 10 << GameFlags.scaleShift;
    int FP_60_SECOND = 60 << GameFlags.scaleShift;
    int FP_45 = 45 << GameFlags.scaleShift;
    int FP_40_FOURTH = 40 << GameFlags.scaleShift;
    int FP_67 = 67 << GameFlags.scaleShift;
    int FP_250_THIRD = 250 << GameFlags.scaleShift;
    int FP_150_FOURTH = 150 << GameFlags.scaleShift;
    int FP_75_SECOND = 75 << GameFlags.scaleShift;
    int FP_35_SECOND = 35 << GameFlags.scaleShift;
    int FP_24_SECOND = 24 << GameFlags.scaleShift;
    int FP_20_FIFTH = 20 << GameFlags.scaleShift;
    int FP_2_FIFTH = 2 << GameFlags.scaleShift;
    int FP_20_SIXTH = 20 << GameFlags.scaleShift;
    int FP_60_THIRD = 60 << GameFlags.scaleShift;
    int FP_30_FOURTH = 30 << GameFlags.scaleShift;
    int FP_24_THIRD = 24 << GameFlags.scaleShift;
    int FP_10_SIXTH = 10 << GameFlags.scaleShift;
    int FP_60_FOURTH = 60 << GameFlags.scaleShift;
    int FP_6 = 6 << GameFlags.scaleShift;
    int FP_30_FIFTH = 30 << GameFlags.scaleShift;
    int FP_200_SECOND = 200 << GameFlags.scaleShift;
    int FP_150_FIFTH = 150 << GameFlags.scaleShift;
    int FP_100_FIFTH = 100 << GameFlags.scaleShift;
    int FP_75_THIRD = 75 << GameFlags.scaleShift;
    int FP_10_SEVENTH = 10 << GameFlags.scaleShift;
    int FP_250_FOURTH = 250 << GameFlags.scaleShift;
    int FP_25_THIRD = 25 << GameFlags.scaleShift;
    int FP_5 = 5 << GameFlags.scaleShift;
    int FP_200_THIRD = 200 << GameFlags.scaleShift;
    int FP_20_SEVENTH = 20 << GameFlags.scaleShift;
    int FP_60_FIFTH = 60 << GameFlags.scaleShift;
    int FP_30_SIXTH = 30 << GameFlags.scaleShift;
    int FP_700 = 700 << GameFlags.scaleShift;
    int FP_450 = 450 << GameFlags.scaleShift;
    int FP_400 = 400 << GameFlags.scaleShift;
    int FP_200_FOURTH = 200 << GameFlags.scaleShift;
    int FP_450_SECOND = 450 << GameFlags.scaleShift;
    int FP_10_EIGHTH = 10 << GameFlags.scaleShift;
    int FP_100_SIXTH = 100 << GameFlags.scaleShift;
    int FP_50_THIRD = 50 << GameFlags.scaleShift;
    int FP_200_FIFTH = 200 << GameFlags.scaleShift;
    int FP_500 = 500 << GameFlags.scaleShift;
    int FP_10_NINTH = 10 << GameFlags.scaleShift;
    int FP_150_SIXTH = 150 << GameFlags.scaleShift;
    int FP_180 = 180 << GameFlags.scaleShift;
    int FP_250_FIFTH = 250 << GameFlags.scaleShift;
    /**
     * Half width by division; the >> 1 forms below give the same value for nonnegative widths,
     * with 240 giving 120 in both.
     */
    int HALF_SCREEN_W = MathUtil.screenWidth / 2;
    int SCREEN_W_MINUS_80 = MathUtil.screenWidth - 80;
    /**
     * Shift binds looser than +, so the parentheses are needed: a 240-pixel width gives 123.
     */
    int HALF_SCREEN_W_PLUS_3 = (MathUtil.screenWidth >> 1) + 3;
    int HALF_SCREEN_W_SECOND = MathUtil.screenWidth / 2;
    int HALF_SCREEN_H = MathUtil.screenHeight / 2;
    int HALF_SCREEN_W_THIRD = MathUtil.screenWidth >> 1;
    int HALF_SCREEN_H_SECOND = MathUtil.screenHeight / 2;
    /**
     * Width minus 60 in three steps, equal to SCREEN_W_MINUS_60_SECOND.
     */
    int SCREEN_W_MINUS_60 = MathUtil.screenWidth - 30 - 20 - 10;
    int HALF_SCREEN_H_THIRD = MathUtil.screenHeight / 2;
    int SCREEN_W_MINUS_60_SECOND = MathUtil.screenWidth - 60;
    int HALF_SCREEN_W_FOURTH = MathUtil.screenWidth >> 1;
    /**
     * Camera tuning, in fixed point: the player sits altitudeOffset below the camera's centre, a
     * falling player gets fallOffset more room below, and the camera looks lookAhead ahead. On the
     * final level the view shifts by lockedAttackShift while the player attacks, else by lockedShift.
     */
    int altitudeOffset = 60 << GameFlags.scaleShift;
    int fallOffset = 40 << GameFlags.scaleShift;
    int lockedAttackShift = 40 << GameFlags.scaleShift;
    int lockedShift = 20 << GameFlags.scaleShift;
    int lookAhead = 40 << GameFlags.scaleShift;
    /**
     * Camera follow speeds: the share of the remaining distance, out of 256, covered each frame.
     */
    int followSpeedLocked = 64;
    int followSpeedFast = 128;
    /**
     * At 48 out of 256, a 512-unit gap closes by 96 in one frame.
     */
    int followSpeed = 48;
    /**
     * Credits scroll speed, fixed point per 1024 ms.
     */
    int creditsScrollSpeed = 30 << GameFlags.scaleShift;
    /**
     * Menu layout: screen's vertical centre, two wrap widths 60 pixels narrower than the screen,
     * and horizontal centre.
     */
    int menuY = MathUtil.screenHeight >> 1;
    int wrapWidth = MathUtil.screenWidth - 60;
    int itemWrap = MathUtil.screenWidth - 60;
    int itemX = MathUtil.screenWidth >> 1;
}
