// Layout constants of the menu screens (Game implements it), for the 240x320 screen.
interface Updatable {
    /**
     * Top and height of the menu list area. Lists are centred on listAreaTop + listAreaHeight / 2 =
     * 123, as the Extras list is (drawItemList at y 123).
     */
    int listAreaTop = 40;
    int listAreaHeight = 166;
    /**
     * Top of the menu panels. Their titles sit at contentY + 10 = 20, the middle of the
     * 40-pixel black bar that the in-game menus draw at the top.
     */
    int contentY = 10;
    // Title row of the options and sound menus, the same row as the other panel titles.
    int titleY = contentY + 10;
    // Centre y of the yes/no message box; the dialog sprite is created at the screen centre.
    int dialogY = MathUtil.screenHeight >> 1;
    // x of the banner while a boss lives (35 otherwise): the screen centre.
    int bannerX = MathUtil.screenWidth >> 1;
    // Right edge of the "n/total" counter, as at x 210 on the help screen.
    int counterX = MathUtil.screenWidth - 30;
    // Wrap widths of the stat and achievement descriptions, as the other descriptions use.
    int descriptionWidth = MathUtil.screenWidth - 60;
    int labelWidth = MathUtil.screenWidth - 60;
    // Where the level select and achievements panels are placed: the screen centre.
    int levelSelectX = MathUtil.screenWidth >> 1;
    int levelSelectY = MathUtil.screenHeight >> 1;
    int achievementsX = MathUtil.screenWidth >> 1;
    int achievementsY = MathUtil.screenHeight >> 1;
}
