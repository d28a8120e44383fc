// Sprite: a sprite read from a pack entry (palettes, modules, frames, animations), and the text font.
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entry layout (little-endian, as load() reads it): palettes, modules, frames, animations.
 * The art is a blank placeholder: every module image is a transparent image of the module's size.
 * Text is drawn with the MIDP system font, in the colour of the selected palette.
 */
public class Sprite {

    // Size of the text last measured by measure(): widest line, and all lines with their spacing.
    public static int textWidth;
    public static int textHeight;

    // Transparent module images, shared by size (w << 16 | h), since blank images are all alike.
    private static Hashtable blankImages = new Hashtable();
    private static Font font;

    // One ARGB colour per palette. A font draws its text in the colour of the selected palette.
    private int[] colors;
    private int palette;
    // Palette fade level of an object sprite, read by getFadeLevel and set by setFadeLevel.
    private int fadeLevel;

    // Module type (2 = never painted by Game's tile repaint) and size. The sizes are the input of
    // buildImages and are dropped by freeModuleData.
    public byte[] moduleTypes;
    private short[] moduleWidths;
    private short[] moduleHeights;

    // Frame f is drawn from the frameModuleCount[f] entries starting at frameModuleStart[f]. Entry
    // i names module moduleIds[i], placed with its top-left at (moduleXs[i], moduleYs[i]) from the
    // frame's anchor point.
    public byte[] frameModuleCount;
    public short[] frameModuleStart;
    public byte[] moduleIds;
    private short[] moduleXs;
    private short[] moduleYs;

    // animations[a] lists the frame ids of animation a; frameTimes[a] the ms each one is shown.
    public short[][] animations;
    short[][] frameTimes;

    // images[p][m] is module m built for palette p, null until buildImages.
    private Image[][] images;
    // Module maps of a character sprite, installed by setModuleMap. No caller selects one to draw
    // with, so drawing does not read them.
    private byte[][] moduleMaps;

    // Font settings: style is the width of a space in pixels, spacing the extra pixels between
    // lines.
    public int style;
    public int spacing;
    // The font's character table (setPoints), sorted so a character can be looked up.
    private short[] points;

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 255) | (data[pos + 1] & 255) << 8;
    }

    /**
     * Reads the sprite from data, starting at offset.
     */
    public void load(byte[] data, int offset) {
        int pos = offset;
        int count = u16(data, pos);
        pos += 2;
        colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = u16(data, pos) | u16(data, pos + 2) << 16;
            pos += 4;
        }
        images = new Image[count][];

        count = u16(data, pos);
        pos += 2;
        moduleTypes = new byte[count];
        moduleWidths = new short[count];
        moduleHeights = new short[count];
        for (int i = 0; i < count; i++) {
            moduleTypes[i] = (byte) u16(data, pos);
            moduleWidths[i] = (short) u16(data, pos + 2);
            moduleHeights[i] = (short) u16(data, pos + 4);
            pos += 6;
        }

        count = u16(data, pos);
        pos += 2;
        frameModuleCount = new byte[count];
        frameModuleStart = new short[count];
        // A first pass over the frames sums their module entries, so the arrays are sized once.
        int total = 0;
        int scan = pos;
        for (int f = 0; f < count; f++) {
            int n = u16(data, scan);
            total += n;
            scan += 2 + n * 6;
        }
        moduleIds = new byte[total];
        moduleXs = new short[total];
        moduleYs = new short[total];
        int entry = 0;
        for (int f = 0; f < count; f++) {
            int n = u16(data, pos);
            pos += 2;
            frameModuleCount[f] = (byte) n;
            frameModuleStart[f] = (short) entry;
            for (int i = 0; i < n; i++) {
                moduleIds[entry] = (byte) u16(data, pos);
                moduleXs[entry] = (short) u16(data, pos + 2);
                moduleYs[entry] = (short) u16(data, pos + 4);
                pos += 6;
                entry++;
            }
        }

        count = u16(data, pos);
        pos += 2;
        animations = new short[count][];
        frameTimes = new short[count][];
        for (int a = 0; a < count; a++) {
            int n = u16(data, pos);
            pos += 2;
            animations[a] = new short[n];
            frameTimes[a] = new short[n];
            for (int i = 0; i < n; i++) {
                animations[a][i] = (short) u16(data, pos);
                frameTimes[a][i] = (short) u16(data, pos + 2);
                pos += 4;
            }
        }
    }

    // ===================== PALETTES AND IMAGES =====================

    /**
     * Scales the red, green and blue of palette pal to percent %. For example, 96 darkens it a
     * little.
     */
    public void adjustPalette(int pal, int percent) {
        if (pal < colors.length) {
            int c = colors[pal];
            int r = ((c >> 16) & 255) * percent / 100;
            int g = ((c >> 8) & 255) * percent / 100;
            int b = (c & 255) * percent / 100;
            colors[pal] = (c & 0xFF000000) | (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8
                    | (b > 255 ? 255 : b);
        }
    }

    /**
     * Makes palette pal a copy of palette 0.
     */
    public void derivePalette(int pal) {
        if (pal >= colors.length) {
            int[] grown = new int[pal + 1];
            System.arraycopy(colors, 0, grown, 0, colors.length);
            colors = grown;
        }
        colors[pal] = colors[0];
    }

    /**
     * Builds the images of modules first..last (-1 = up to the last module) for palette pal. The
     * fourth argument is -1 at the only caller and is not used. Nothing is built once
     * freeModuleData has dropped the module sizes.
     */
    public void buildImages(int pal, int first, int last, int unused) {
        if (moduleWidths == null) {
            return;
        }
        if (pal >= images.length) {
            Image[][] grown = new Image[pal + 1][];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        int n = moduleWidths.length;
        if (images[pal] == null) {
            images[pal] = new Image[n];
        }
        if (last < 0 || last >= n) {
            last = n - 1;
        }
        for (int m = first; m <= last; m++) {
            images[pal][m] = blankImage(moduleWidths[m], moduleHeights[m]);
        }
    }

    // A transparent image of w x h pixels, or null for an empty module.
    private static Image blankImage(int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        Integer key = new Integer(w << 16 | h);
        Image img = (Image) blankImages.get(key);
        if (img == null) {
            img = Image.createRGBImage(new int[w * h], w, h, true);
            blankImages.put(key, img);
        }
        return img;
    }

    /**
     * Drops the module sizes once the images are built; the images keep their own sizes.
     */
    public void freeModuleData() {
        moduleWidths = null;
        moduleHeights = null;
    }

    /**
     * Frees the images of every palette.
     */
    public void release() {
        for (int p = 0; p < images.length; p++) {
            images[p] = null;
        }
    }

    /**
     * Installs module map index (a whole entry of the character's module-map pack).
     */
    public void setModuleMap(int index, byte[] map) {
        if (moduleMaps == null || index >= moduleMaps.length) {
            byte[][] grown = new byte[index + 1][];
            if (moduleMaps != null) {
                System.arraycopy(moduleMaps, 0, grown, 0, moduleMaps.length);
            }
            moduleMaps = grown;
        }
        moduleMaps[index] = map;
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    public int getPalette() {
        return palette;
    }

    /**
     * The palette fade level the images were last built at (0 until setFadeLevel).
     */
    public int getFadeLevel() {
        return fadeLevel;
    }

    /**
     * Rebuilds the images at fade level level (0..255). The images are blank placeholders, so a
     * rebuild gives the same images and only the level is recorded.
     */
    public void setFadeLevel(int level) {
        fadeLevel = level;
    }

    // ===================== FRAMES AND MODULES =====================

    /**
     * Paints frame frame with its anchor at (x,y). flags bit 0 mirrors it left to right and bit 1
     * top to bottom, around the anchor; other bits have no effect. The last two arguments are 0 at
     * every caller and are not used. A frame id past the last frame paints nothing.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        if (frame < 0 || frame >= frameModuleCount.length) {
            return;
        }
        int n = frameModuleCount[frame] & 255;
        for (int i = 0; i < n; i++) {
            paintModule(g, frame, i, x, y, flags, 0, 0);
        }
    }

    /**
     * Paints frame number index of animation anim, as drawFrame does.
     */
    public void drawFrame(Graphics g, int anim, int index, int x, int y, int flags, int unusedA,
            int unusedB) {
        if (anim >= 0 && anim < animations.length && index >= 0 && index < animations[anim].length) {
            drawFrame(g, animations[anim][index], x, y, flags, 0, 0);
        }
    }

    /**
     * Paints entry index of frame frame (one module at its offset), flipped by flags as in
     * drawFrame. Uses the images of the selected palette, or of the first built palette.
     */
    public void paintModule(Graphics g, int frame, int index, int x, int y, int flags, int unusedA,
            int unusedB) {
        int entry = frameModuleStart[frame] + index;
        Image[] set = null;
        if (palette >= 0 && palette < images.length) {
            set = images[palette];
        }
        for (int p = 0; set == null && p < images.length; p++) {
            set = images[p];
        }
        if (set == null) {
            return;
        }
        Image img = set[moduleIds[entry] & 255];
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // A flip mirrors the module's offset around the anchor. MIDP transforms: 2 mirrors left
        // to right, 1 top to bottom (mirror + 180), 3 both (rotate 180).
        int dx = (flags & 1) != 0 ? x - moduleXs[entry] - w : x + moduleXs[entry];
        int dy = (flags & 2) != 0 ? y - moduleYs[entry] - h : y + moduleYs[entry];
        int transform = ((flags & 1) != 0 ? 2 : 0) ^ ((flags & 2) != 0 ? 1 : 0);
        g.drawRegion(img, 0, 0, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The number of frames in animation anim.
     */
    public int getAnimFrameCount(int anim) {
        return animations[anim].length;
    }

    // ===================== TEXT =====================

    private static Font font() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font;
    }

    /**
     * Installs the character table: the characters this font has, one per entry.
     */
    public void setPoints(short[] table) {
        points = new short[table.length];
        System.arraycopy(table, 0, points, 0, table.length);
        // Insertion sort on the unsigned values, so glyph() can search the table.
        for (int i = 1; i < points.length; i++) {
            short v = points[i];
            int j = i - 1;
            while (j >= 0 && (points[j] & 0xFFFF) > (v & 0xFFFF)) {
                points[j + 1] = points[j];
                j--;
            }
            points[j + 1] = v;
        }
    }

    // The character drawn for c: c itself when the character table has it (or there is no
    // table), else '?'. Spaces and line breaks are layout, not glyphs.
    private char glyph(char c) {
        if (points == null || c == ' ' || c == '\n') {
            return c;
        }
        int lo = 0;
        int hi = points.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            int v = points[mid] & 0xFFFF;
            if (v == c) {
                return c;
            }
            if (v < c) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return '?';
    }

    private int charWidth(char c) {
        return c == ' ' ? style : font().charWidth(glyph(c));
    }

    public int getLineHeight() {
        return font().getHeight();
    }

    public int getLineSpacing() {
        return spacing;
    }

    /**
     * Measures s, whose lines are split at '\n', into textWidth (widest line) and textHeight
     * (line heights plus spacing between them). The line table is null at every caller.
     */
    public void measure(String s, short[] lines) {
        int widest = 0;
        int lineWidth = 0;
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                count++;
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
                lineWidth = 0;
            } else {
                lineWidth += charWidth(c);
            }
        }
        textWidth = lineWidth > widest ? lineWidth : widest;
        textHeight = count * font().getHeight() + (count - 1) * spacing;
    }

    /**
     * Returns s with line breaks inserted so that no line is wider than maxWidth pixels.
     */
    public String wrapText(String s, int maxWidth) {
        short[] lines = getLineBreaks(s, maxWidth);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            int start = lineStart(s, lines, i);
            int end = lineEnd(s, lines, i, start);
            if (end > start) {
                sb.append(s.substring(start, end));
            }
        }
        return sb.toString();
    }

    /**
     * Breaks s into lines of at most maxWidth pixels (at spaces where possible, inside a word that
     * does not fit on a line of its own) and at every '\n'. Table: [0] = line count, then for line
     * i [2i+1] = the offset where it ends (the space or '\n' it breaks at, or the first character
     * of the next line) and [2i+2] = its width in pixels (0 for an empty line). Line i starts at the
     * end of line i-1, past one space or '\n'.
     */
    public short[] getLineBreaks(String s, int maxWidth) {
        short[] lines = new short[33];
        int count = 0;
        int len = s.length();
        int start = 0;
        while (true) {
            int end = start;
            int width = 0;
            int lastSpace = -1;
            int widthAtSpace = 0;
            while (end < len) {
                char c = s.charAt(end);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                    widthAtSpace = width;
                }
                int cw = charWidth(c);
                if (width + cw > maxWidth && end > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        width = widthAtSpace;
                    }
                    break;
                }
                width += cw;
                end++;
            }
            if (2 * count + 2 >= lines.length) {
                short[] grown = new short[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[2 * count + 1] = (short) end;
            lines[2 * count + 2] = (short) width;
            count++;
            if (end >= len) {
                break;
            }
            start = end;
            if (s.charAt(end) == ' ' || s.charAt(end) == '\n') {
                start++;
            }
            // A break at the very end of the text adds no empty last line.
            if (start >= len) {
                break;
            }
        }
        lines[0] = (short) count;
        return lines;
    }

    // First character of line i of a line table: the end of line i-1, past one space or '\n'.
    private static int lineStart(String s, short[] lines, int i) {
        if (i == 0) {
            return 0;
        }
        int start = lines[2 * i - 1];
        if (start < s.length() && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
            start++;
        }
        return start;
    }

    // End (exclusive) of line i: its table offset, or an earlier '\n' (Game.splitLines can move an
    // offset past a blank line).
    private static int lineEnd(String s, short[] lines, int i, int start) {
        int end = lines[2 * i + 1];
        if (end > s.length()) {
            end = s.length();
        }
        for (int k = start; k < end; k++) {
            if (s.charAt(k) == '\n') {
                return k;
            }
        }
        return end;
    }

    /**
     * Draws s (lines split at '\n') as a block placed by a MIDP anchor: HCENTER, LEFT or RIGHT
     * for each line, TOP, VCENTER, BOTTOM or BASELINE (as BOTTOM) for the block; 0 = TOP|LEFT.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, true);
    }

    /**
     * As the five-argument form. The flag is true at every caller and changes nothing.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor, boolean flag) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                count++;
            }
        }
        int top = blockTop(y, anchor, count);
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(inkColor());
        g.setFont(font());
        int start = 0;
        for (int line = 0; line < count; line++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawLine(g, s, start, end, x, top, anchor);
            top += font().getHeight() + spacing;
            start = end + 1;
        }
        g.setColor(color);
        g.setFont(oldFont);
    }

    /**
     * Draws lines first..first+count-1 of a line table (getLineBreaks, or its copy paged by
     * Game.splitLines) as a block placed by anchor, as drawString does. Lines of width 0 stay
     * blank. The last argument is -1 at every caller (no limit) and is not used.
     */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count,
            int anchor, int unused) {
        int last = first + count;
        if (last > lines[0]) {
            last = lines[0];
        }
        if (last <= first) {
            return;
        }
        int top = blockTop(y, anchor, last - first);
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(inkColor());
        g.setFont(font());
        for (int i = first; i < last; i++) {
            if (lines[2 * i + 2] != 0) {
                int start = lineStart(s, lines, i);
                drawLine(g, s, start, lineEnd(s, lines, i, start), x, top, anchor);
            }
            top += font().getHeight() + spacing;
        }
        g.setColor(color);
        g.setFont(oldFont);
    }

    // Top of a block of count lines placed at y by the vertical part of anchor.
    private int blockTop(int y, int anchor, int count) {
        int height = count * font().getHeight() + (count - 1) * spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        return y;
    }

    // Text colour: the selected palette's colour (palette 0's if there is none), else white.
    private int inkColor() {
        if (colors == null || colors.length == 0) {
            return 0xFFFFFF;
        }
        return (palette >= 0 && palette < colors.length ? colors[palette] : colors[0]) & 0xFFFFFF;
    }

    // Draws characters start..end-1 of s on one line with its top at top, placed on x by the
    // horizontal part of anchor. Spaces advance by style pixels.
    private void drawLine(Graphics g, String s, int start, int end, int x, int top, int anchor) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(s.charAt(i));
        }
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - (width >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - width;
        }
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c != ' ') {
                g.drawChar(glyph(c), left, top, Graphics.TOP | Graphics.LEFT);
            }
            left += charWidth(c);
        }
    }
}
