/*
 * Renders text from sprite-sheet fonts whose glyph rectangles are read from a binary stream, with
 * metrics kept per font slot in parallel static arrays. selectFont sets the letter code point
 * ranges and resource path for the current locale, and load calls it before filling the images and
 * per-slot tables, so those ranges apply to every later lookup. drawString and drawChars map each
 * character to a glyph entry, may overlay a mark taken from the last ten entries, and blit regions
 * onto the shared graphics field, which must be set before drawing. The width queries use the same
 * tables, and layoutMode applies a per-character wave or horizontal scale to drawn positions only.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one set of fonts is loaded at a time and every caller shares it.
 */
public final class BitmapFont {
    /**
     * Target of every drawRegion call; it must be assigned before anything is drawn.
     */
    public static Graphics graphics;
    public static int imageCount;
    public static Image[] images;
    /**
     * Filled alongside images while loading; load steps through slots by these counts and copies a
     * group's first-slot metrics into the rest of the group.
     */
    public static byte[] groupSizes;

    /**
     * Inclusive code point bounds of the active alphabet's letters; the defaults are ASCII A to Z
     * and a to z, and selectFont replaces them.
     */
    private static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    /**
     * Each span is last minus first, so a block holds span + 1 letters; for ASCII both spans are
     * 25, giving 26 entries per block and a totalSpan of 50.
     */
    private static int upperSpan = upperEnd - upperStart;
    private static int lowerSpan = lowerEnd - lowerStart;
    private static int totalSpan = upperSpan + lowerSpan;

    /**
     * Parallel lookup: a character at position i of charFrom is drawn as character i of charTo,
     * with mark code charExtra[i] overlaid, where 0 means no mark.
     */
    private static String charFrom;
    private static String charTo;
    private static byte[] charExtra;
    /**
     * Per-slot string of extra glyphs: its character i uses table entry i + 52 in a mixed-case
     * ASCII slot, or i + 26 in an upper-case-only one.
     */
    private static String[] glyphChars;
    private static byte[] offsets;
    /**
     * Line height per slot, used for bottom and centre anchoring; tag 1 derives it from entry 0
     * and tag 4 sets it directly, and whichever is read last wins.
     */
    private static byte[] advances;
    private static byte[] supOffsetX;
    private static byte[] supOffsetYLower;
    private static byte[] supOffsetYUpper;
    /**
     * Five bytes per glyph: source x and y in the sheet (read unsigned), then width, height and
     * vertical draw offset (signed). Uppercase letters come first, then lowercase, then the
     * glyphChars extras; mark overlays and vertical anchoring read from the last ten entries.
     */
    private static byte[][] glyphData;
    /**
     * When true the slot has no lowercase block: letters are folded to upper case and the extras
     * follow straight after the uppercase letters.
     */
    private static boolean[] upperCaseOnly;
    private static boolean[] italics;
    private static byte[] spaceWidths;
    /**
     * Extra pixels added after every glyph and every space.
     */
    public static byte[] letterGaps;

    public static String currentFontPath;

    /**
     * 1 adds the waveOffsets wave to y, 2 scales x about scaleOrigin; any other value draws
     * positions unchanged.
     */
    public static int layoutMode;
    public static final int[] waveOffsets;
    public static int waveTick;
    /**
     * Pivot in pixels and factor in 1/256 units, so 256 leaves x unchanged and 512 doubles each
     * distance from the pivot.
     */
    public static int scaleOrigin;
    public static int scaleFactor;

    /**
     * Reusable buffer for drawString; it only grows, and each drawString call overwrites it.
     */
    private static char[] charBuffer;

    /**
     * Picks the sheet path and letter code point ranges from AppCanvas's selected locale: Greek
     * and Russian get their own sheets and Unicode letter blocks, every other locale uses ASCII.
     * Returns whether the path differs from the previous one.
     */
    public static final boolean selectFont() {
        String locale;
        String path;

        if ((locale = AppCanvas.localeCodes[AppCanvas.selectedLocale].toLowerCase()).equals("el")) {
            path = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (locale.equals("ru")) {
            path = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }

        upperSpan = upperEnd - upperStart;
        lowerSpan = lowerEnd - lowerStart;
        totalSpan = upperSpan + lowerSpan;
        boolean fontChanged;
        // On the first call currentFontPath is null, so a change is reported; the images are
        // cleared only if some were already loaded.
        if ((fontChanged = !path.equals(currentFontPath)) && images != null && images.length > 0) {
            for (int i = images.length - 1; i > -1; --i) {
                images[i] = null;
            }
        }

        currentFontPath = path;
        return fontChanged;
    }

    /**
     * Reads a font pack in order: image count and frames, the remap tables, then each slot's
     * tagged properties.
     */
    public static final void load(DataInputStream in) throws IOException {
        selectFont();
        imageCount = in.readShort();
        images = new Image[imageCount];
        groupSizes = new byte[imageCount];

        int index;
        // Each readFrame call covers a whole group, so the index advances by that group's size
        // rather than by one.
        for (index = 0; index < imageCount; index += groupSizes[index]) {
            GMIDlet.readFrame(in, images, groupSizes, index, -1);
        }
        charFrom = in.readUTF();
        charTo = in.readUTF();
        charExtra = new byte[in.readShort()];
        if (charExtra.length > 0) {
            in.readFully(charExtra, 0, charExtra.length);
        }
        // This short and the one read just before the per-slot loop are discarded to keep the
        // stream position in step.
        in.readShort();
        glyphChars = new String[imageCount];
        advances = new byte[imageCount];
        offsets = new byte[imageCount];
        supOffsetX = new byte[imageCount];
        supOffsetYLower = new byte[imageCount];
        supOffsetYUpper = new byte[imageCount];
        upperCaseOnly = new boolean[imageCount];
        italics = new boolean[imageCount];
        glyphData = new byte[imageCount][];
        letterGaps = new byte[imageCount];
        spaceWidths = new byte[imageCount];
        in.readShort();
        for (index = 0; index < imageCount; ++index) {
            // The group size is taken before index is moved by the copy loop below.
            int groupCount = groupSizes[index];
            glyphChars[index] = in.readUTF();
            upperCaseOnly[index] = false;
            glyphData[index] = null;
            letterGaps[index] = 0;
            // A count of tagged properties follows, each a tag byte with its own payload; tag 1
            // carries the glyph table.
            int toLoad = in.readShort();
            while (--toLoad >= 0) {
                switch (in.readByte()) {
                    case 0:
                        upperCaseOnly[index] = in.readBoolean();
                        continue;
                    case 1:
                        // 读取字符贴图数据
                        short length;
                        length = in.readShort();
                        glyphData[index] = new byte[length];
                        if (length > 0) {
                            in.readFully(glyphData[index]);
                        }
                        // Height plus vertical offset of entry 0; for example height 12 and offset
                        // -2 give a line height of 10.
                        advances[index] = (byte) (glyphData[index][3] + glyphData[index][4]);
                        continue;
                    case 2:
                        letterGaps[index] = in.readByte();
                        continue;
                    case 3:
                        supOffsetYUpper[index] = in.readByte();
                        continue;
                    case 4:
                        advances[index] = in.readByte();
                        continue;
                    case 5:
                        supOffsetX[index] = in.readByte();
                        continue;
                    case 6:
                        supOffsetYLower[index] = in.readByte();
                        continue;
                    case 7:
                        italics[index] = in.readByte() != 0;
                        continue;
                    case 8:
                        spaceWidths[index] = in.readByte();
                        continue;
                }
            }
            // With no positive space width, the width of entry 0, the first uppercase letter, is
            // used; this reads the glyph table, so tag 1 must have been present.
            if (spaceWidths[index] <= 0) {
                spaceWidths[index] = glyphData[index][2];
            }
            // Copies the metrics into the rest of the group, leaving index on its last slot so the
            // for increment moves to the next group; a group of 3 at slot 0 fills slots 1 and 2
            // and resumes at 3.
            while (groupCount > 1) {
                ++index;
                glyphChars[index] = glyphChars[index - 1];
                advances[index] = advances[index - 1];
                offsets[index] = offsets[index - 1];
                upperCaseOnly[index] = upperCaseOnly[index - 1];
                glyphData[index] = glyphData[index - 1];
                letterGaps[index] = letterGaps[index - 1];
                spaceWidths[index] = spaceWidths[index - 1];
                supOffsetX[index] = supOffsetX[index - 1];
                supOffsetYLower[index] = supOffsetYLower[index - 1];
                supOffsetYUpper[index] = supOffsetYUpper[index - 1];
                italics[index] = italics[index - 1];
                --groupCount;
            }
        }
    }

    /**
     * Draws count characters from start, applying the MIDP anchor bits (1 horizontal centre, 2
     * vertical centre, 8 right, 16 top, 32 bottom) and advancing x by each glyph's width plus the
     * letter gap. Does nothing before load or for a slot past the table.
     */
    public static final void drawChars(int fontIndex, char[] chars, int start, int count, int x, int y, int anchor) {
        if (glyphData == null || fontIndex >= glyphData.length) {
            return;
        }

        Image fontImage = images[fontIndex];
        int supXOffset = supOffsetX[fontIndex];
        int supYLower = supOffsetYLower[fontIndex];
        int supYUpper = supOffsetYUpper[fontIndex];
        boolean upperCase = upperCaseOnly[fontIndex];
        int glyphCount = glyphData[fontIndex].length / 5;
        int srcX = 0;
        int prevX = 0;
        int spaceWidth = spaceWidths[fontIndex];
        int entry = 0;
        int srcY = 0;
        int glyphIndex = 0;
        int gap = letterGaps[fontIndex];
        // Table index of the first extra glyph: after both letter blocks (52 for ASCII), or
        // straight after the uppercase block (26) in an upper-case-only slot.
        int altBase = totalSpan + 2;
        if (upperCase) {
            altBase = lowerSpan + 1;
        }

        // Right alignment shifts left by the full measured width, centre alignment by half of it.
        if ((anchor & 8) != 0) {
            x -= charsWidth(fontIndex, chars, 0, count);
        } else if ((anchor & 1) != 0) {
            x -= charsWidth(fontIndex, chars, 0, count) >> 1;
        }

        // Bottom anchoring lifts the text by the line height; top and vertical-centre anchoring
        // push it down by the final table entry's height plus the upper mark offset.
        if ((anchor & 32) != 0) {
            y -= advances[fontIndex];
        } else if ((anchor & 2) != 0) {
            y -= advances[fontIndex] >> 1;
            y += glyphData[fontIndex][(glyphCount - 10 + 9) * 5 + 3] + supYUpper;
        } else if ((anchor & 16) != 0) {
            y += glyphData[fontIndex][(glyphCount - 10 + 9) * 5 + 3] + supYUpper;
        }

        int charCount = start + count;
        for (int idx = start; idx < charCount; ++idx) {
            int value = chars[idx];
            // Upper-case-only slots fold both native letter ranges, and non-ASCII alphabets also
            // fold ASCII a to z; the case distance is 32 in all three alphabets, so 'b' (98)
            // becomes 'B' (66) and is then found among the extras.
            if (upperCase && ((value >= upperStart && value <= upperEnd)
                    || (value >= lowerStart && value <= lowerEnd)
                    || (lowerStart != 97 && value >= 97 && value <= 122))) {
                value = toFontCase((char) value);
            } else if (lowerStart != 97 && value >= 97 && value <= 122) {
                value = toFontCase((char) value);
            }

            byte superscript = 0;
            boolean isUpper = value >= upperStart && value <= upperEnd;
            boolean isLower = !isUpper && !upperCase && value >= lowerStart && value <= lowerEnd;
            // Non-letters go through the remap table, which can yield a base letter plus a mark
            // code; the letter tests are then rerun on the result.
            if (!isUpper && !isLower) {
                int mapLen = charFrom.length();
                for (int i = 0; i < mapLen; ++i) {
                    if (charFrom.charAt(i) == value) {
                        value = charTo.charAt(i);
                        superscript = charExtra[i];
                        if (upperCase) {
                            value = toFontCase((char) value);
                        }
                        break;
                    }
                }
                isUpper = value >= upperStart && value <= upperEnd;
                isLower = !isUpper && !upperCase && value >= lowerStart && value <= lowerEnd;
            }

            if (isUpper) {
                glyphIndex = value - upperStart;
            } else if (isLower) {
                glyphIndex = value - lowerStart + upperSpan + 1;
                // A lowercase i with no mark of its own gets code 10, which the decrement below
                // turns into the final table entry.
                if (value == 105 && superscript == 0) {
                    superscript = 10;
                }
            } else {
                // Space and no-break space only move the pen.
                if (value == 32 || value == 160) {
                    x += spaceWidth + gap;
                    continue;
                }

                int len = glyphChars[fontIndex].length();
                glyphIndex = 0;
                char fallback = (char) value;
                // Upper-case-only slots also accept the capital forms of ç, ą, ę and ł when
                // searching the extras.
                if (upperCase) {
                    if (value == 231) {
                        fallback = 199;
                    } else if (value == 261) {
                        fallback = 260;
                    } else if (value == 281) {
                        fallback = 280;
                    } else if (value == 322) {
                        fallback = 321;
                    }
                }
                // A character matched nowhere keeps glyphIndex 0 and is drawn as the first
                // uppercase letter.
                for (int i = 0; i < len; ++i) {
                    char current;
                    if ((current = glyphChars[fontIndex].charAt(i)) == (char) value
                            || (upperCase && current == fallback)) {
                        glyphIndex = i + altBase;
                        break;
                    }
                }
            }

            entry = glyphIndex * 5;
            srcX = glyphData[fontIndex][entry++] & 255;
            srcY = glyphData[fontIndex][entry++] & 255;
            int width = glyphData[fontIndex][entry++];
            int height = glyphData[fontIndex][entry++];
            int yOffset = glyphData[fontIndex][entry];
            // The pen is saved so wave and scale adjust only this glyph, and x later advances by
            // the unscaled width.
            prevX = x;
            int prevY = y;
            x = scaleX(idx, x);
            y = waveY(idx, y);
            // Anchor 20 is top-left, with the glyph's vertical offset added to y.
            graphics.drawRegion(fontImage, srcX, srcY, width, height, 0, x, y + yOffset, 20);

            // Codes 1 and 2 both read the entry nine from the end, centred over the glyph or at
            // its right edge; a code k of 3 or more reads entry glyphCount - 11 + k, so code 10
            // reads the last one.
            if (superscript > 0) {
                int supX = width >> 1;
                int yValue = yOffset;
                if (superscript == 2) {
                    supX += width >> 1;
                }
                if (superscript > 1) {
                    --superscript;
                }
                int lookup = (glyphCount - 10 + superscript) * 5;
                srcX = glyphData[fontIndex][lookup++] & 255;
                srcY = glyphData[fontIndex][lookup++] & 255;
                int supWidth = glyphData[fontIndex][lookup++];
                int supHeight = glyphData[fontIndex][lookup];
                supX += supXOffset;
                // Codes 1 and 2 move right by half the mark's width, code 3 (now 2) moves left by
                // half; width 8, code 3, mark width 4 and offset 0 give supX 4 - 2 = 2.
                if (superscript == 1) {
                    supX += supWidth >> 1;
                } else if (superscript == 2) {
                    supX -= supWidth >> 1;
                }

                supX += 0;
                if (isLower) {
                    yValue += supYLower;
                } else {
                    yValue += supYUpper;
                }

                yValue += 0;
                // Anchor 17 is top with horizontal centre, and the top lies supHeight above the
                // reference, so the mark's bottom sits at the glyph offset plus the lower or upper
                // mark offset.
                graphics.drawRegion(fontImage, srcX, srcY, supWidth, supHeight, 0, x + supX, y + yValue - supHeight, 17);
            }

            x = prevX;
            y = prevY;
            x += width + gap;
        }
    }

    /**
     * Draws from a copy in the shared charBuffer, which the next call overwrites.
     */
    public static final void drawString(int fontIndex, String text, int x, int y, int anchor) {
        int count = copyToBuffer(text);
        drawChars(fontIndex, charBuffer, 0, count, x, y, anchor);
    }

    /**
     * Sums charWidth and drops one trailing gap: three glyphs of width 5 with gap 1 give 18 - 1 =
     * 17, and an empty string gives minus the gap. Returns -1 before load or for a slot past the
     * table.
     */
    public static final int stringWidth(int fontIndex, String text) {
        if (glyphData == null || fontIndex >= glyphData.length) {
            return -1;
        }

        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            width += charWidth(fontIndex, text.charAt(i));
        }
        return width - letterGaps[fontIndex];
    }

    /**
     * Sums widths from start up to but not including count, so count acts as an end index, and the
     * trailing gap is kept; returns 0 when start is past the array.
     */
    public static final int charsWidth(int fontIndex, char[] chars, int start, int count) {
        if (start > chars.length) {
            return 0;
        }

        int width = 0;
        for (int i = start; i < count; ++i) {
            width += charWidth(fontIndex, chars[i]);
        }
        return width;
    }

    /**
     * Remaps non-letters through charFrom and charTo, folds case for upper-case-only slots, then
     * returns the entry's width byte plus the letter gap, or -1 before load.
     */
    public static final int charWidth(int fontIndex, char ch) {
        if (glyphData == null || fontIndex >= glyphData.length) {
            return -1;
        }

        boolean upperCase = upperCaseOnly[fontIndex];
        int width = 0;
        int widthIndex = 0;
        boolean isUpper = ch >= upperStart && ch <= upperEnd;
        boolean isLower = !isUpper && !upperCase && ch >= lowerStart && ch <= lowerEnd;

        if (!isUpper && !isLower) {
            int len = charFrom.length();
            for (int i = 0; i < len; ++i) {
                if (charFrom.charAt(i) == ch) {
                    ch = charTo.charAt(i);
                    break;
                }
            }
        }

        if (upperCase && ((ch >= upperStart && ch <= upperEnd)
                || (ch >= lowerStart && ch <= lowerEnd)
                || (lowerStart != 97 && ch >= 97 && ch <= 122))) {
            ch = toFontCase(ch);
        }

        if (ch >= upperStart && ch <= upperEnd) {
            widthIndex = ch - upperStart;
        } else if (ch >= lowerStart && ch <= lowerEnd) {
            // In a mixed-case ASCII slot 'c' (99) maps to entry 99 - 97 + 26 = 28, whose width
            // byte is at 142.
            widthIndex = ch - lowerStart + upperSpan + 1;
            if (upperCase) {
                widthIndex -= upperSpan + 1;
            }
        } else {
            if (ch == 32 || ch == 160) {
                return spaceWidths[fontIndex] + letterGaps[fontIndex];
            }

            int len = glyphChars[fontIndex].length();
            for (int i = 0; i < len; ++i) {
                if (glyphChars[fontIndex].charAt(i) == ch) {
                    // Extras start at upperSpan + 1 in upper-case-only slots and at totalSpan + 2
                    // otherwise, as in drawChars.
                    if (upperCase) {
                        widthIndex = i + totalSpan - lowerSpan + 1;
                        width = glyphData[fontIndex][widthIndex * 5 + 2] + letterGaps[fontIndex];
                        return width;
                    }
                    widthIndex = i + totalSpan + 2;
                    width = glyphData[fontIndex][widthIndex * 5 + 2] + letterGaps[fontIndex];
                    return width;
                }
            }
        }

        // A character found nowhere falls through with index 0 and reports the first uppercase
        // letter's width, matching how it is drawn.
        width = glyphData[fontIndex][widthIndex * 5 + 2] + letterGaps[fontIndex];
        return width;
    }

    /**
     * Shifts by the fixed distance between the two letter blocks, -32 in all three alphabets,
     * returning uppercase letters unchanged; final sigma (962) maps to capital sigma (931)
     * explicitly.
     */
    public static final char toFontCase(char ch) {
        if (ch >= upperStart && ch <= upperEnd) {
            return ch;
        }

        if (ch == 962) {
            return 931;
        }

        return (char) (ch + upperStart - lowerStart);
    }

    /**
     * Line height of a slot, or -1 before load or for an index past the table.
     */
    public static final int getAdvance(int fontIndex) {
        if (advances != null && fontIndex < advances.length) {
            return advances[fontIndex];
        }
        return -1;
    }

    /**
     * Mode 2 scales the distance from scaleOrigin by scaleFactor/256: origin 100, factor 512 and x
     * 110 give 100 + (5120 >> 8) = 120.
     */
    private static int scaleX(int charIndex, int x) {
        switch (layoutMode) {
            case 1:
                return x;
            case 2:
                return scaleOrigin + (scaleFactor * (x - scaleOrigin) >> 8);
        }
        return x;
    }

    /**
     * Mode 1 offsets each character by the table entry at waveTick plus its array index, so
     * changing waveTick moves the wave along; waveTick 3 and index 2 read entry 5, giving -1. The
     * sum must be non-negative to stay inside the table.
     */
    private static int waveY(int charIndex, int y) {
        switch (layoutMode) {
            case 1:
                return y + waveOffsets[(waveTick + charIndex) % waveOffsets.length];
        }
        return y;
    }

    /**
     * Grows the buffer only for a longer string and returns the length, so leftover characters
     * past it are ignored.
     */
    private static int copyToBuffer(String s) {
        int length = s.length();
        if (charBuffer.length < length) {
            charBuffer = new char[length];
        }

        s.getChars(0, length, charBuffer, 0);
        return length;
    }

    static {
        // One period of an eight-step wave between -2 and 2 pixels; the text buffer starts at 64
        // characters.
        waveOffsets = new int[]{0, 1, 2, 1, 0, -1, -2, -1};
        charBuffer = new char[64];
    }
}
