/*
 * Static helpers shared by the game. They cover fixed-point maths on a 256 scale (interpolation,
 * angle, segment lookup), small sorts over index arrays, and drawing of image regions, tiles,
 * sheet cells and glyph strings through the shared GMIDlet.graphics. They also load images,
 * length-prefixed data and record stores. The region, tile, frame and glyph helpers narrow the
 * clip to what they draw and leave it that way, so the soft key helpers reset it to the full
 * screen first. loadImage and readRecord return null on any failure, and the record helpers map a
 * zero-based index onto record IDs that start at 1.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MathUtil {
    /**
     * One generator for every random call in this class, created with the default seed.
     */
    private static final Random random = new Random();

    /**
     * An interrupt just ends the wait early; the exception is dropped, and the interrupt status is
     * not restored.
     */
    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException exception) {
        }
    }

    public static final int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Linear interpolation from a to b, t running from 0 to 256.
     */
    public static final int lerp(int a, int b, int t) {
        // Multiplies before dividing so small steps keep precision: a = 10, b = 20, t = 128 gives
        // 10 + 1280 / 256 = 15, and t = 256 returns b exactly.
        return a + t * (b - a) / 256;
    }

    public static final int randomRange(int min, int max) {
        // Both ends are included, and max must be at least min, since nextInt throws for a bound
        // of zero or less; randomRange(3, 5) draws nextInt(3) and returns 3, 4 or 5.
        return min + random.nextInt(max - min + 1);
    }

    public static final int sqrt(int value) {
        // Truncates toward zero, so sqrt(15) is 3.
        return (int)Math.sqrt(value);
    }

    /**
     * Direction of the vector (dx, dy) in 256 steps per turn, 0 to 255.
     */
    public static final int angleOf(int dy, int dx) {
        // Parameters come in atan2 order, dy first. It works in one octant and then mirrors: t is
        // the smaller component over the larger, scaled to 0..256, and the quadratic turns it into
        // 0..32, an eighth of a turn.
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int t = 256 * Math.min(ax, ay) / Math.max(ax, ay);
        // A linear term plus a bump that peaks mid-range: t = 256 gives 32 (the diagonal), and t =
        // 128 gives (1048576 + 180224) / 65536 = 18, close to atan(0.5) on this scale.
        int angle = (8192 * t + 11 * t * (256 - t)) / 65536;
        if (ay > ax) {
            // Steeper than the diagonal, so the angle is measured from the y axis: dx = 0, dy = 5
            // gives 64, a quarter turn.
            angle = 64 - angle;
        }
        if (dx < 0) {
            // Left half of the plane: dx = -5, dy = 0 gives 128.
            angle = 128 - angle;
        }
        if (dy < 0) {
            // The mask folds 256 back to 0, which happens when a small negative dy rounds to angle
            // 0, e.g. dy = -1, dx = 1000; dx = 5, dy = -5 gives 224.
            angle = (256 - angle) & 255;
        }
        return angle;
    }

    /**
     * Index i with xs[i] <= x < xs[i + 1], searched from the given index.
     */
    public static final int findSegment(int[] xs, int x, int from) {
        // Starting from a hint keeps repeated lookups cheap while x moves slowly. xs must hold at
        // least two ascending entries. The result stays in 0..length-2, so x below xs[0] gives 0
        // and x at or past the last entry gives the last segment; with xs = {0, 10, 20, 30}, x =
        // 25 and from = 0, the forward walk stops at 2.
        int i = MathUtil.clamp(from, 0, xs.length - 2);
        while (i > 0 && x < xs[i]) {
            --i;
        }
        while (i < xs.length - 2 && x >= xs[i + 1]) {
            ++i;
        }
        return i;
    }

    public static final int interpolate(int[] xs, int i, int x) {
        // Position of x within segment i on a 0..256 scale, ready to pass as lerp's t; in the
        // example above this is 256 * 5 / 10 = 128.
        return 256 * (x - xs[i]) / (xs[i + 1] - xs[i]);
    }

    /**
     * Sorts the first count entries of order ascending by keys[order[i]].
     */
    public static final void sortByKeys(int[] order, int[] keys, int count) {
        // Insertion sort of indices; the strict > keeps entries with equal keys in their current
        // order, and only order is rearranged.
        for (int i = 1; i < count; ++i) {
            int item = order[i];
            int j = i;
            while (j > 0 && keys[order[j - 1]] > keys[item]) {
                order[j] = order[j - 1];
                --j;
            }
            order[j] = item;
        }
    }

    /**
     * Reverses the first count entries.
     */
    public static final void reverse(int[] order, int count) {
        // Swaps from both ends inward; a count of 0 or 1 leaves the array as it is.
        for (int i = 0, j = count - 1; i < j; ++i, --j) {
            int item = order[i];
            order[i] = order[j];
            order[j] = item;
        }
    }

    public static final int indexOf(int value, int[] values, int from, int to) {
        for (int i = from; i < to; ++i) {
            if (values[i] == value) {
                return i;
            }
        }
        // -1 when value is not in positions from..to-1; to itself is excluded.
        return -1;
    }

    public static final String formatNumber(int value) {
        return Integer.toString(value);
    }

    public static final int writeDigits(int value, int radix, char[] chars, int offset) {
        // A negative value brings its '-'. chars must have room from offset, and the returned
        // length lets the caller append after it.
        String digits = Integer.toString(value, radix);
        digits.getChars(0, digits.length(), chars, offset);
        return digits.length();
    }

    /**
     * Draws chars[i] - base as glyphs of a strip whose glyph k spans offsets[k] to offsets[k + 1].
     */
    public static final void drawGlyphString(Image image, int[] offsets, int base, char[] chars, int count, int x, int y, int anchor, int gap) {
        // Starting at -gap gives count glyphs count - 1 gaps: glyph widths 5 and 7 with gap 1 give
        // -1 + 6 + 8 = 13.
        int width = -gap;
        for (int i = 0; i < count; ++i) {
            width += offsets[chars[i] - base + 1] - offsets[chars[i] - base] + gap;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        // The horizontal shift is already applied, so the anchor is forced to LEFT to stop
        // drawRegion shifting each glyph again; the vertical bits pass through.
        anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        for (int i = 0; i < count; ++i) {
            char k = (char)(chars[i] - base);
            // drawGlyph goes through drawRegion, so after the loop the clip covers only the last
            // glyph.
            MathUtil.drawGlyph(image, offsets, k, x, y, anchor);
            x += offsets[k + 1] - offsets[k] + gap;
        }
    }

    public static final void drawGlyph(Image image, int[] offsets, char k, int x, int y, int anchor) {
        // Glyph k is the column from offsets[k] to offsets[k + 1] at full image height, so offsets
        // needs one more entry than there are glyphs.
        MathUtil.drawRegion(GMIDlet.graphics, image, offsets[k], 0, offsets[k + 1] - offsets[k], image.getHeight(), x, y, anchor);
    }

    /**
     * Draws a region of the image; the clip is set to the drawn area.
     */
    public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        // The anchor is resolved here and the image drawn at TOP | LEFT, so the clip below can
        // cover exactly the drawn rectangle.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // The clip stays set after this call, so later drawing is cut to this rectangle until
        // someone resets it.
        g.setClip(x, y, width, height);
        g.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the area with repeats of a region of the image; the clip is set to the area.
     */
    public static final void drawTile(int x, int y, int width, int height, Image image, int srcX, int srcY, int srcWidth, int srcHeight) {
        Graphics g = GMIDlet.graphics;
        g.setClip(x, y, width, height);
        // Tiles start at the area's corner and step by the source size; the last row and column
        // may overrun and are cut by the clip.
        for (int tileY = y; tileY < y + height; tileY += srcHeight) {
            for (int tileX = x; tileX < x + width; tileX += srcWidth) {
                g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, 0, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws cell (column, row) of an image divided into columns x rows cells.
     */
    public static final void drawFrame(Image image, int x, int y, byte columns, byte rows, byte column, byte row) {
        // Cells are equal: a 64-wide image with 4 columns has 16-wide cells, and column 2 starts
        // at x 32; any remainder pixels are never drawn.
        int width = image.getWidth() / columns;
        int height = image.getHeight() / rows;
        MathUtil.drawRegion(GMIDlet.graphics, image, column * width, row * height, width, height, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the soft key labels; they change sides when the left soft key is the physical right one.
     */
    public static final void drawSoftKeys(String left, String right) {
        // Drops any clip left by the region helpers so the labels in the bottom corners show.
        GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
            String label = left;
            left = right;
            right = label;
        }
        if (left != null) {
            BitmapFont.drawString(0, left, 1, AppCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            BitmapFont.drawString(0, right, AppCanvas.screenWidth - 1, AppCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws an icon for the left soft key and a label for the right one.
     */
    public static final void drawSoftKeyIcon(Image icon, String text) {
        if (icon != null) {
            // The icon goes to whichever corner the left label would use; drawSoftKeys then swaps
            // under the same test, so the text always lands in the opposite corner.
            boolean swapped = GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1];
            GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            GMIDlet.graphics.drawImage(icon, swapped ? AppCanvas.screenWidth - 1 : 1, AppCanvas.screenHeight - 1, Graphics.BOTTOM | (swapped ? Graphics.RIGHT : Graphics.LEFT));
        }
        MathUtil.drawSoftKeys(null, text);
    }

    /**
     * Loads an image resource under /a; null when it is missing.
     */
    public static final Image loadImage(String path) {
        // A path with a leading slash gets only /a, so "x.png" and "/x.png" both become /a/x.png.
        InputStream inputStream = GMIDlet.instance.getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path);
        if (inputStream == null) {
            return null;
        }
        try {
            return Image.createImage(inputStream);
        }
        catch (Exception exception) {
            // Undecodable data gives null just like a missing resource, and the stream is closed
            // either way.
            return null;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception exception) {
            }
        }
    }

    public static final void loadImages(DataInputStream dataInputStream, Image[] images, byte[] flags, int count) throws IOException {
        // The step is whatever flags[i] holds after readFrame has run for i, masked to its low
        // seven bits and at least 1. One entry can therefore cover several slots, while a zero
        // still moves on.
        for (int i = 0; i < count; i += Math.max(1, flags[i] & 0x7f)) {
            GMIDlet.readFrame(dataInputStream, images, flags, i, -1);
        }
    }

    public static final String[] readStringArray(DataInputStream dataInputStream) throws IOException {
        // The count is a signed 16-bit prefix, and each string is read in modified UTF-8 with its
        // own length.
        String[] strings = new String[dataInputStream.readShort()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = dataInputStream.readUTF();
        }
        return strings;
    }

    public static final byte[] readBytes(DataInputStream dataInputStream) throws IOException {
        // readFully throws rather than leaving the array partly filled if the stream ends early.
        byte[] data = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(data);
        return data;
    }

    public static final boolean sameChars(char[] a, int offsetA, char[] b, int offsetB, int count) {
        for (int i = 0; i < count; ++i) {
            if (a[offsetA + i] != b[offsetB + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a record of the store "a_" + name; null when there is none.
     */
    public static final byte[] readRecord(String name, int index) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("a_".concat(name), false);
            // Record IDs start at 1, so index 0 is record 1. Opening without create means a
            // missing store or record gives null.
            return recordStore.getRecord(index + 1);
        }
        catch (Exception exception) {
            return null;
        }
        finally {
            try {
                // A failing close, including when the open never succeeded, is ignored.
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
    }

    public static final void writeRecord(String name, byte[] data, int index) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("a_".concat(name), true);
            // Overwrites only when the store's count exceeds index; otherwise it appends a new
            // record, so with 2 records and index 5 the data is not written as record 6.
            if (recordStore.getNumRecords() > index) {
                recordStore.setRecord(index + 1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (Exception exception) {
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
    }

    public static final void showText(String string) {
        GameLoop.showToast(string);
    }
}
