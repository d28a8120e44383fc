/*
 * Runs a small particle-effect pool. loadTables parses per-template stats and extra values from a
 * byte table, and spawnEntity claims a free emitter slot. updateEntities moves particles and fires
 * bursts each frame, and renderEntity draws one emitter's particles. Emitter k owns particle rows
 * k*3 to k*3+2 of slotStates. renderEntity draws up to maxPerGroup rows, which only updateEntities
 * sets, so nothing is drawn before the first update; resetSlots builds the shared animations and
 * clears every slot.
 */
import javax.microedition.lcdui.Graphics;

class EntityPool
        implements GameConstants {
    /**
     * One prototype animation per animation of fonts 8 and 9, indexed by extra[0] and then
     * particle row 7; built once and shared by every particle.
     */
    private static Animation[][] templates = null;
    /**
     * Particle rows: 0 and 1 position, 2 and 3 velocity, 4 and 5 per-update velocity change, 6
     * remaining life (negative means free), 7 animation index, 9 life per animation frame.
     */
    private static int[][] slotStates = new int[3][10];
    /**
     * Emitter rows: 0 and 1 position, 2 burst timer, 3 remaining emit time, 4 active flag, 5
     * template index, 6 to 8 arguments to Game.scaleOffset, 9 spawn spread, 10 base angle, 13
     * palette.
     */
    private static int[][] slotActive = new int[1][14];
    private static GameCanvas[] slotOwners = new GameCanvas[1];
    private static int activeCount = 0;
    /**
     * Particle rows per emitter that update and render visit; reset to 3 each update and lowered
     * only when the live total passes 1000.
     */
    private static int maxPerGroup = 0;
    private static short[][] templateStats;
    private static short[][] templateExtra;

    // Parse binary data: 0x16 starts a template's stats, 0x17 holds its extra values; each value is a little-endian 16-bit pair
    static void loadTables(byte[] data) {
        // The first pass only counts templates and value counts. Both arrays take the last seen
        // count of each kind, so every record of a kind must carry no more values than the last
        // one. Any other type byte is skipped alone, with no length read.
        int pos = 0;
        int statsParams = 0;
        int extraParams = 0;
        int templateCount = 0;
        while (pos < data.length) {
            int type = data[pos++] & 0xFF;
            switch (type) {
                case 0x16: {
                    ++templateCount;
                    statsParams = data[pos++] & 0xFF;
                    pos += statsParams << 1;
                    break;
                }
                case 0x17: {
                    extraParams = data[pos++] & 0xFF;
                    pos += extraParams << 1;
                    break;
                }
            }
        }
        templateStats = new short[templateCount][statsParams];
        templateExtra = new short[templateCount][extraParams];
        int readPos = 0;
        int templateIdx = 0;
        int currentTemplateIdx = 0;
        while (readPos < data.length) {
            int type = data[readPos++] & 0xFF;
            switch (type) {
                case 0x16: {
                    currentTemplateIdx = templateIdx;
                    ++templateIdx;
                    int paramCount = data[readPos++] & 0xFF;
                    for (int i = 0; i < paramCount; ++i) {
                        // Low byte first: bytes 0x2C then 0x01 give 0x012C = 300.
                        templateStats[currentTemplateIdx][i] = (short) ((data[readPos + 1] & 0xFF) << 8 | data[readPos] & 0xFF);
                        readPos += 2;
                    }
                    break;
                }
                // A 0x17 record fills the extra row of the most recent 0x16 template, or row 0 if
                // none has come yet.
                case 0x17: {
                    int paramCount = data[readPos++] & 0xFF;
                    for (int i = 0; i < paramCount; ++i) {
                        templateExtra[currentTemplateIdx][i] = (short) ((data[readPos + 1] & 0xFF) << 8 | data[readPos] & 0xFF);
                        readPos += 2;
                    }
                    short[] arrs = templateExtra[currentTemplateIdx];
                    // Percent fields become absolute: extra[2]=1000 and extra[3]=20 give
                    // extra[3]=200, the random life range; extra[5] likewise becomes a share of
                    // extra[4].
                    arrs[3] = (short) (arrs[3] * arrs[2] / 100);
                    arrs = templateExtra[currentTemplateIdx];
                    arrs[5] = (short) (arrs[5] * arrs[4] / 100);
                    break;
                }
            }
        }
    }

    static void resetSlots() {
        int i;
        // Templates are built once, and only after font 8 is loaded; later calls go straight to
        // the reset.
        if (Game.fonts[8] != null && EntityPool.templates == null) {
            EntityPool.templates = new Animation[2][];
            for (i = 0; i < EntityPool.templates.length; ++i) {
                EntityPool.templates[i] = new Animation[Game.fonts[i + 8].animations.length];
                for (int j = 0; j < EntityPool.templates[i].length; ++j) {
                    EntityPool.templates[i][j] = new Animation(Game.fonts[i + 8], 0, 0);
                    EntityPool.templates[i][j].play(j, -1);
                }
            }
        }
        for (i = 0; i < slotActive.length; ++i) {
            // Clearing the active flag and setting the group's three rows to life -1 makes update
            // and render skip them until a burst refills them.
            slotActive[i][4] = 0;
            int k = i;
            if (k < 0 || k >= slotActive.length) continue;
            int resetBase = k * 3;
            int resetEnd = resetBase + 3;
            for (int initIdx = resetBase; initIdx < resetEnd; ++initIdx) {
                slotStates[initIdx][6] = -1;
            }
        }
    }

    static void updateEntities() {
        // The first pass counts live particles of active emitters to size maxPerGroup; the second
        // pass simulates.
        activeCount = 0;
        maxPerGroup = 3;
        int activeGroups = 0;
        int i = 0;
        while (i < slotActive.length) {
            if (slotActive[i][4] == 1) {
                int dtGroups = i;
                if (i >= 0 && dtGroups < slotActive.length) {
                    short[] stats = templateStats[slotActive[dtGroups][5]];
                    int groupBase = dtGroups * 3;
                    short rowsPerEmitter = 3;
                    // Rows visited are min(3, stats[8]); stats[8] of 2 visits only the first two
                    // rows of the group.
                    if (3 > stats[8]) {
                        rowsPerEmitter = stats[8];
                    }
                    int rowsEnd = groupBase + rowsPerEmitter;
                    for (int row = groupBase; row < rowsEnd; ++row) {
                        if (slotStates[row][6] <= 0) continue;
                        ++activeCount;
                    }
                }
                ++activeGroups;
            }
            ++i;
        }
        // Splits the cap evenly: two active groups with 1200 live particles would get 500 rows
        // each.
        if (activeCount > 1000 && activeGroups > 0) {
            maxPerGroup = 1000 / activeGroups;
        }
        activeCount = 0;
        int j = 0;
        while (j < slotActive.length) {
            int k;
            int dt;
            if (slotActive[j][4] == 1) {
                int n = j;
                dt = MathUtil.frameTime;
                if (j >= 0 && n < slotActive.length) {
                    short[] stats = templateStats[slotActive[n][5]];
                    k = n * 3;
                    // Remaining emit time falls by frame time and stops at 0, after which no more
                    // bursts fire.
                    if (slotActive[n][3] > 0) {
                        int[] emitter = slotActive[n];
                        emitter[3] = emitter[3] - dt;
                        if (slotActive[n][3] < 0) {
                            slotActive[n][3] = 0;
                        }
                    }
                    boolean hasAlive = false;
                    int limitResetIdx = k + maxPerGroup;
                    for (int initIdx = k; initIdx < limitResetIdx; ++initIdx) {
                        int[] particle;
                        // Rows at life 0 are still moved; only negative life is skipped here,
                        // while rendering also skips 0.
                        if ((particle = slotStates[initIdx])[6] < 0) continue;
                        int[] lifeRow = slotStates[initIdx];
                        lifeRow[6] -= dt;
                        int[] posXRow = slotStates[initIdx];
                        posXRow[0] += posXRow[2] * dt;
                        int[] posYRow = slotStates[initIdx];
                        posYRow[1] += slotStates[initIdx][3] * dt;
                        int[] gravityRow = slotStates[initIdx];
                        // stats[2] is a per-second vertical acceleration: 500 over a 40 ms frame
                        // adds 20 to vy.
                        gravityRow[3] += stats[2] * dt / 1000;
                        // stats[3] pulls vx toward zero without crossing it: vx=50, stats[3]=100
                        // and dt=40 give 46, while vx=3 stops at 0.
                        if (slotStates[initIdx][2] > 0) {
                            int[] dragRow = slotStates[initIdx];
                            dragRow[2] -= stats[3] * dt / 1000;
                            if (slotStates[initIdx][2] < 0) {
                                slotStates[initIdx][2] = 0;
                            }
                        } else if (slotStates[initIdx][2] < 0) {
                            int[] dragBackRow = slotStates[initIdx];
                            dragBackRow[2] += stats[3] * dt / 1000;
                            if (slotStates[initIdx][2] > 0) {
                                slotStates[initIdx][2] = 0;
                            }
                        }
                        int[] accelYRow = slotStates[initIdx];
                        accelYRow[3] += accelYRow[5];
                        int[] accelXRow = slotStates[initIdx];
                        accelXRow[2] += accelXRow[4];
                        ++activeCount;
                        hasAlive = true;
                    }
                    if (slotActive[n][3] != 0) {
                        // The burst timer gathers frame time and fires at stats[7]; spawnEntity
                        // presets it to stats[7], so the first update fires at once.
                        slotActive[n][2] += dt;
                        if (slotActive[n][2] >= stats[7]) {
                            slotActive[n][2] = 0;
                            k = n;
                            if (n >= 0 && k < slotActive.length) {
                                int scratch;
                                stats = templateStats[slotActive[k][5]];
                                short[] extra = templateExtra[slotActive[k][5]];
                                scratch = k * 3;
                                short burstLeft = stats[6];
                                scratch = 3;
                                if (3 > stats[8]) {
                                    scratch = stats[8];
                                }
                                int fireEnd = k * 3 + scratch;
                                for (int fireIdx = k * 3; fireIdx < fireEnd; ++fireIdx) {
                                    int spawnY;
                                    int[] particle;
                                    (particle = slotStates[fireIdx])[7] = extra[1];
                                    // Every visited row, live or not, has just taken animation
                                    // index extra[1]; only rows at life 0 or below are refilled.
                                    if (slotStates[fireIdx][6] > 0) continue;
                                    // dt is reused from here as the spawn x.
                                    dt = slotActive[k][0];
                                    spawnY = slotActive[k][1];
                                    // With spread s above 0, scratch lies between -(s-1) and s-1
                                    // because nextInt() may be negative; x moves by scratch<<8,
                                    // and y by scaleOffset of -scratch shifted by 8.
                                    if (slotActive[k][9] > 0) {
                                        scratch = MathUtil.random.nextInt() % slotActive[k][9];
                                        spawnY += Game.scaleOffset(slotActive[k][6], slotActive[k][7], slotActive[k][8], -scratch) << 8;
                                        dt = (scratch << 8) + slotActive[k][0];
                                    }
                                    // Degrees: base plus a random value between -(stats[1]-1) and
                                    // stats[1]-1, so stats[1] of 0 throws ArithmeticException; the
                                    // sine for vy comes from cos(quarterAngle - a).
                                    int angle = slotActive[k][10] + MathUtil.random.nextInt() % stats[1];
                                    int speed = extra[4];
                                    if (extra[5] > 0) {
                                        speed += MathUtil.random.nextInt() % extra[5];
                                    }
                                    slotStates[fireIdx][0] = dt;
                                    slotStates[fireIdx][1] = spawnY;
                                    slotStates[fireIdx][2] = MathUtil.fromFixed(stats[4] * MathUtil.cos(angle * MathUtil.fullAngle / 360));
                                    slotStates[fireIdx][3] = MathUtil.fromFixed(stats[4] * MathUtil.cos(MathUtil.quarterAngle - angle * MathUtil.fullAngle / 360));
                                    // Speed percent of the initial velocity: speed 10 with vx 200
                                    // adds 20 to vx every update.
                                    slotStates[fireIdx][4] = speed * slotStates[fireIdx][2] / 100;
                                    slotStates[fireIdx][5] = speed * slotStates[fireIdx][3] / 100;
                                    // extra[3] holds the absolute range from loadTables; 0 there
                                    // throws ArithmeticException.
                                    slotStates[fireIdx][6] = extra[2] + MathUtil.random.nextInt() % extra[3];
                                    slotStates[fireIdx][8] = 0;
                                    // 600 ms of life over 6 frames gives 100, and render shows
                                    // frame life/100 as life falls.
                                    slotStates[fireIdx][9] = slotStates[fireIdx][6] / templates[extra[0]][slotStates[fireIdx][7]].getFrameCount();
                                    // stats[6] caps refills per burst, but one row is filled even
                                    // when it is 0 or less, since the test follows the fill.
                                    if (--burstLeft <= 0) break;
                                }
                            }
                        }
                    } else if (!hasAlive) {
                        // Once emission is over and no row moved this update, the slot is freed,
                        // and the actor's stats[0] of -1 tells renderEntity there is nothing to
                        // draw.
                        slotActive[n][4] = 0;
                        slotOwners[n] = null;
                        Game.effectActors[n].stats[0] = -1;
                    }
                }
            }
            ++j;
        }
        // Zeroed so renderEntity counts only what it draws after this update.
        activeCount = 0;
    }

    /**
     * Claims the first inactive emitter for template 2 at x, y and returns its index, or -1 when
     * every slot is busy; unused2 is ignored.
     */
    static int spawnEntity(int x, int y, int unused2, GameCanvas dataObj) {
        int centerOffsetX = 0;
        int centerOffsetY = 0;
        int targetX = 0;
        int targetY = 0;
        int targetBase = 0;
        int distX = 0;
        int slotIdx = -1;
        GameCanvas owner = dataObj;
        int templateIdx = 2;
        centerOffsetY = y;
        centerOffsetX = x;
        for (int i = 0; i < slotActive.length; ++i) {
            if (slotActive[i][4] != 0) continue;
            // A template with 0 in stats[9] never fires, and its slot is freed on the next update
            // unless rows are still alive.
            slotActive[i][3] = templateStats[templateIdx][9];
            slotActive[i][0] = centerOffsetX;
            slotActive[i][1] = centerOffsetY;
            slotActive[i][2] = templateStats[templateIdx][7];
            slotActive[i][5] = templateIdx;
            slotActive[i][4] = 1;
            slotActive[i][10] = templateStats[templateIdx][0];
            slotActive[i][6] = 0;
            slotActive[i][7] = 0;
            slotActive[i][8] = 0;
            slotActive[i][9] = 0;
            slotActive[i][11] = 0;
            slotActive[i][12] = 0;
            slotActive[i][13] = 0;
            slotOwners[i] = owner;
            slotIdx = i;
            // The effect actor with the same index records the slot, which renderEntity later
            // receives as dataArr[0].
            Game.effectActors[slotIdx].stats[0] = slotIdx;
            Game.effectActors[slotIdx].posX = slotActive[slotIdx][0] + MathUtil.randomRange(0, 100 << GameFlags.scaleShift);
            Game.effectActors[slotIdx].posY = slotActive[slotIdx][1];
            return slotIdx;
        }
        return slotIdx;
    }

    /**
     * Returns a one-element array holding an actor made by GameCanvas.createFromData from a fixed
     * five-value row.
     */
    static GameCanvas[] createActors() {
        GameCanvas[] actorArr = new GameCanvas[1];
        for (int i = 0; i < 1; ++i) {
            actorArr[0] = GameCanvas.createFromData(new int[]{-6, -6, 0, 0, 0});
        }
        return actorArr;
    }

    // Draws the live particles of the slot given in dataArr[0]
    static void renderEntity(Graphics gfx, int[] dataArr) {
        // -1 marks a freed slot, as set by updateEntities.
        if (dataArr[0] > -1) {
            int layer = dataArr[0];
            Graphics g = gfx;
            int palette = slotActive[layer][13];
            int entitySlot = layer;
            short[] extra = templateExtra[slotActive[entitySlot][5]];
            short[] stats = templateStats[slotActive[entitySlot][5]];
            if (entitySlot >= 0 && entitySlot < slotActive.length) {
                int renderBase = entitySlot * 3;
                int drawCount = maxPerGroup;
                // Draws min(maxPerGroup, stats[8]) rows of the group.
                if (drawCount > stats[8]) {
                    drawCount = stats[8];
                }
                int renderEnd = renderBase + drawCount;
                for (int renderIdx = renderBase; renderIdx < renderEnd; ++renderIdx) {
                    int[] particle = slotStates[renderIdx];
                    if (particle[6] <= 0) continue;
                    short spriteType = extra[0];
                    Animation anim = templates[spriteType][slotStates[renderIdx][7]];
                    // Converts the position from fixed point and subtracts layer-1 offsets taken
                    // from Animation.
                    int ax = MathUtil.fromFixed(slotStates[renderIdx][0]) - Animation.layerInfo[1][12];
                    int ay = MathUtil.fromFixed(slotStates[renderIdx][1]) - Animation.getLayerY(1);
                    Animation current = anim;
                    anim.sprite.setPalette(palette);
                    Animation target = anim;
                    Animation positioned = anim;
                    int n = ax;
                    target.x = n;
                    positioned.y = ay;
                    // Frame from remaining life: life 250 at 100 per frame shows frame 2.
                    anim.setFrame(slotStates[renderIdx][6] / slotStates[renderIdx][9]);
                    anim.draw();
                    ++activeCount;
                }
            }
        }
    }
}
