/*
 * Describes one UI element and draws and measures it. kind decides how content is read: text, a
 * text array, a nested element, an image, an image frame, a sprite, a text pair, a list of lines,
 * a row of elements or a colored line. indices and textIndex point into the shared message table
 * instead. paint draws an optional label line, moves the graphics origin down by its height, draws
 * the content, then moves the origin back before returning. getHeight and getWidth apply the same
 * kind rules to report size, recursing into nested elements. Callers set posX, posY, index and
 * anchor before painting, since each call reads them.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DisplayItem {
    /**
     * Holds the same array reference as AppCanvas.messages; indices and textIndex are positions in
     * it, so any value stored there must be in range for that array.
     */
    public String[] strings = AppCanvas.messages;

    public short boundsX, boundsY, boundsWidth, boundsHeight;
    public final byte kind;
    public boolean visible = true;
    public boolean selected;
    public byte state;
    /**
     * For kind 0, picks the entry of a String[] or DisplayItem[] content or of indices; for kind 7
     * it is the distance from posX to where the second text ends.
     */
    public short index;
    public short posY = (short) 1;
    public short posX = (short) 0;
    /**
     * -1 means no label; otherwise the position in strings of the label drawn above the content.
     */
    public short textIndex;
    public Object content;
    public int[] indices;
    /**
     * Passed as the first argument of every BitmapFont call that draws or measures the content;
     * setAnchorForType sets it from kind.
     */
    public byte anchor;
    public byte initialAnchor;
    /**
     * Only the constructor taking an index and a content copies the kind's anchor into this field
     * and into initialAnchor; the other constructors leave both at 0. paint compares this field
     * with anchor to choose the label's font.
     */
    public byte defaultAnchor;

    /**
     * Keeps the given index array, so a kind 0 item can switch between several messages through
     * index.
     */
    public DisplayItem(int kind, int[] indices, Object content) {
        this.kind = (byte) kind;
        this.indices = indices;
        this.content = content;
        this.textIndex = (short) -1;
        setAnchorForType(kind);
    }

    public DisplayItem(int kind, int index, Object content) {
        this.kind = (byte) kind;
        // A negative index leaves indices null, so the item has no message-table text.
        if (index >= 0) {
            this.indices = new int[1];
            this.indices[0] = index;
        }
        this.content = content;
        this.textIndex = (short) -1;
        setAnchorForType(kind);
        byte typeAnchor = this.anchor;
        this.defaultAnchor = typeAnchor;
        this.initialAnchor = typeAnchor;
    }

    public DisplayItem(int kind, int index) {
        this.kind = (byte) kind;
        if (index >= 0) {
            this.indices = new int[1];
            this.indices[0] = index;
        }
        this.content = null;
        this.textIndex = (short) -1;
        setAnchorForType(kind);
    }

    public DisplayItem(int kind, String text) {
        this.kind = (byte) kind;
        this.content = text;
        this.textIndex = (short) -1;
        setAnchorForType(kind);
    }


    /**
     * Kinds 0 and 8 get 0; every other kind, 6 included, gets 2.
     */
    private final void setAnchorForType(int kind) {
        switch (kind) {
            case 0:
            case 8:
                this.anchor = (byte) 0;
                return;
            case 6:
                this.anchor = (byte) 2;
                return;
            default:
                this.anchor = (byte) 2;
                return;
        }
    }

    public final void paint(Graphics g, int align) {
        int labelHeight = 0;
        if (this.textIndex != -1) {
            // The label uses font 1 while anchor still equals defaultAnchor, and 0 otherwise. For
            // example, a kind 0 item built by a constructor other than the index-and-content one
            // has both values at 0, so its label uses 1.
            int labelFont = this.anchor == this.defaultAnchor ? 1 : 0;
            labelHeight = 0 + BitmapFont.getAdvance(labelFont);
            BitmapFont.drawString(labelFont, this.strings[this.textIndex], (int) this.posX, (int) this.posY, align);
            // Moves the origin below the label so content drawn at posY starts under it; both
            // exits below translate back by labelHeight.
            g.translate(0, labelHeight);
        }
        if (this.content != null) {
            switch (this.kind) {
                case 0:
                    if (this.content instanceof String) {
                        BitmapFont.drawString(this.anchor, (String) this.content, (int) this.posX, (int) this.posY, align);
                        break;
                    } else if (this.content instanceof String[]) {
                        // index picks the entry to draw and must lie within the array.
                        BitmapFont.drawString(this.anchor, ((String[]) this.content)[this.index], (int) this.posX, (int) this.posY, align);
                        break;
                    } else if (this.content instanceof DisplayItem) {
                        ((DisplayItem) this.content).paint(g, align);
                        break;
                    } else if (this.content instanceof Image) {
                        GMIDlet.graphics.drawImage((Image) this.content, (int) this.posX, (int) this.posY, align);
                        break;
                    } else {
                        ((DisplayItem[]) this.content)[this.index].paint(g, align);
                        break;
                    }
                case 1:
                    BitmapFont.drawString(this.anchor, (String) this.content, (int) this.posX, (int) this.posY, align);
                    break;
                case 4:
                    // byte[]: image index, then either an anchor or a frame description
                    if (this.content instanceof byte[]) {
                        Image image = GMIDlet.images[((byte[]) this.content)[0]];
                        if (((byte[]) this.content).length == 2) {
                            GMIDlet.graphics.drawImage(image, (int) this.posX, (int) this.posY, ((byte[]) this.content)[1]);
                            break;
                        }
                        // Longer arrays pass bytes 1 to 4 to MathUtil.drawFrame, so they need at
                        // least five entries.
                        MathUtil.drawFrame(image, (int) this.posX, (int) this.posY, ((byte[]) this.content)[1], ((byte[]) this.content)[2], ((byte[]) this.content)[3], ((byte[]) this.content)[4]);
                    }
                    break;
                case 6: {
                    Sprite sprite = (Sprite) this.content;
                    int translateX = g.getTranslateX();
                    int translateY = g.getTranslateY();
                    // Removes the current translation and adds it to the coordinates, so
                    // sprite.draw receives positions that already include the origin; the
                    // translation is restored afterwards. The top offset is subtracted so the
                    // sprite's top edge lands on posY.
                    g.translate(-translateX, -translateY);
                    sprite.draw(translateX + this.posX, translateY + this.posY - sprite.getTopOffset());
                    g.translate(translateX, translateY);
                    break;
                }
                case 7: {
                    String[] pair = (String[]) this.content;
                    // The first text is anchored 20 (TOP|LEFT) at posX; the second is anchored 24
                    // (TOP|RIGHT) at posX + index.
                    BitmapFont.drawString(this.anchor, pair[0], (int) this.posX, (int) this.posY, 20);
                    // second text moves to the next line when both don't fit
                    int offsetY = 0;
                    // For example, with posX 0, index 100 and widths 60 and 50, the sum 110
                    // exceeds 100, so the second text is drawn one advance lower.
                    if (BitmapFont.stringWidth(this.anchor, pair[0]) + BitmapFont.stringWidth(this.anchor, pair[1]) > this.posX + this.index) {
                        offsetY = BitmapFont.getAdvance(this.anchor);
                    }
                    BitmapFont.drawString(this.anchor, pair[1], this.posX + this.index, this.posY + offsetY, 24);
                    break;
                }
                case 8: {
                    int lineY = this.posY;
                    int lineHeight = BitmapFont.getAdvance(this.anchor) + 0;
                    // Lines are stacked one font advance apart, starting at posY.
                    for (int i = 0; i < ((String[]) this.content).length; i++) {
                        BitmapFont.drawString(this.anchor, ((String[]) this.content)[i], this.posX, lineY, align);
                        lineY += lineHeight;
                    }
                    break;
                }
                case 9: {
                    DisplayItem[] items = (DisplayItem[]) this.content;
                    int startX = g.getTranslateX();
                    // Each child is painted at the current origin, then the origin moves right by
                    // that child's width, which lays the children out in a row.
                    for (int i = 0; i < items.length; i++) {
                        DisplayItem item = items[i];
                        item.paint(g, align);
                        g.translate(item.getWidth(), 0);
                    }
                    // Returns x to where it started: with child widths 10 and 20 the origin moved
                    // 30, so this translates by -30. The y origin is never changed in the loop.
                    g.translate(startX - g.getTranslateX(), 0);
                    break;
                }
                case 10: {
                    // line: {length, color}
                    int[] line = (int[]) this.content;
                    GMIDlet.graphics.setColor(line[1]);
                    int startX = 0;
                    int length = line[0];
                    // Bit 8 (RIGHT) makes the line end at x 0 and bit 1 (HCENTER) centres it, so a
                    // length of 40 runs from -20 to 20; otherwise the line starts at 0. posX and
                    // posY are not used.
                    if ((align & 8) != 0) {
                        startX = 0 - length;
                    } else if ((align & 1) != 0) {
                        startX = 0 - (length >> 1);
                    }
                    GMIDlet.graphics.drawLine(startX, 0, startX + length, 0);
                    break;
                }
                default:
                    break;
            }
            // A nested element has already drawn its own text, so this branch restores the label
            // shift and returns without drawing any indices text.
            if (this.kind == 0 && (this.content instanceof DisplayItem || this.content instanceof DisplayItem[])) {
                g.translate(0, -labelHeight);
                return;
            }
        }
        // When indices is set, its text is drawn too, even if content was already drawn above.
        if (this.indices != null) {
            switch (this.kind) {
                case 0:
                    // With indices {5, 7}, index 1 draws strings[7], while index 0 or any index of
                    // 2 or more draws strings[5].
                    if (this.indices.length > 1 && this.index < this.indices.length) {
                        BitmapFont.drawString(this.anchor, this.strings[this.indices[this.index]], (int) this.posX, (int) this.posY, align);
                        break;
                    }
                    BitmapFont.drawString(this.anchor, this.strings[this.indices[0]], (int) this.posX, (int) this.posY, align);
                    break;
                case 1:
                    BitmapFont.drawString(this.anchor, this.strings[this.indices[0]], (int) this.posX, (int) this.posY, align);
                    break;
                case 8: {
                    int offsetY = 0;
                    int lineHeight = 0 + BitmapFont.getAdvance(this.anchor);
                    for (int i = 0; i < this.indices.length; i++) {
                        BitmapFont.drawString(this.anchor, this.strings[this.indices[i]], (int) this.posX, this.posY + offsetY, align);
                        offsetY += lineHeight;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Undoes the label shift; labelHeight is 0 when there is no label.
        g.translate(0, -labelHeight);
    }

    public final void setIndex(int index) {
        this.index = (short) index;
    }

    /**
     * Only visible items of kinds 0, 3, 8 and 9 are selectable.
     */
    public final boolean isSelectable() {
        if (this.visible && (this.kind == 3 || this.kind == 0 || this.kind == 8 || this.kind == 9)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the label's advance to the content height, measured with anchor rather than the font
     * paint picks for the label.
     */
    public final int getHeight() {
        int height = 0;
        if (this.textIndex != -1) {
            height = 0 + BitmapFont.getAdvance(this.anchor);
        }
        if (this.content != null) {
            switch (this.kind) {
                // Kinds 0 and 1 break to the checks after the switch, which size the item by the
                // Java type of its content.
                case 0:
                case 1:
                    break;
                case 4:
                    if (this.content instanceof byte[] || this.content instanceof Object[]) {
                        // {text, image description} takes the height of its image
                        byte[] frame = this.content instanceof byte[] ? (byte[]) this.content : (byte[]) ((Object[]) this.content)[1];
                        Image image = GMIDlet.images[frame[0]];
                        if (frame.length == 2) {
                            return height + image.getHeight();
                        }
                        // A frame description divides the image height by byte 2; for example, a
                        // 64-pixel image with byte 2 equal to 4 gives 16.
                        return height + (image.getHeight() / frame[2]);
                    }
                    // falls through
                case 6: {
                    // Reached by kind 6 and by kind 4 content that is neither byte[] nor Object[];
                    // both are read as a Sprite, whose height is its bottom offset minus its top
                    // offset.
                    Sprite sprite = (Sprite) this.content;
                    return height + (sprite.getBottomOffset() - sprite.getTopOffset());
                }
                case 7: {
                    String[] pair = (String[]) this.content;
                    // Kind 7 starts 2 below the label height and then breaks to the final one-line
                    // step. When the pair wraps by the same test paint uses, it also adds posY
                    // plus one advance.
                    height -= 2;
                    if (BitmapFont.stringWidth(this.anchor, pair[0]) + BitmapFont.stringWidth(this.anchor, pair[1]) > this.posX + this.index) {
                        height += this.posY + BitmapFont.getAdvance(this.anchor);
                    }
                    break;
                }
                case 8:
                    return height + (((String[]) this.content).length * (BitmapFont.getAdvance(this.anchor) + 0));
                case 9: {
                    DisplayItem[] items = (DisplayItem[]) this.content;
                    int maxHeight = 0;
                    for (int i = 0; i < items.length; i++) {
                        int itemHeight;
                        // A row is as tall as its tallest child.
                        if ((itemHeight = items[i].getHeight()) > maxHeight) {
                            maxHeight = itemHeight;
                        }
                    }
                    return height + maxHeight;
                }
                case 10:
                    // A line counts as 1 pixel tall and ignores any label.
                    return 1;
                default:
                    // Other kinds, kind 3 among them, are sized from indices.
                    return heightFromIndices(height);
            }
            if (this.content instanceof DisplayItem) {
                return height + ((DisplayItem) this.content).getHeight();
            }
            if (this.content instanceof DisplayItem[]) {
                return height + ((DisplayItem[]) this.content)[this.index].getHeight();
            }
            if (this.content instanceof Image) {
                return height + ((Image) this.content).getHeight();
            }
            // Remaining content, such as a String or String[], counts as one line tall.
            return height + BitmapFont.getAdvance(this.anchor);
        }
        return heightFromIndices(height);
    }

    /**
     * Adds one advance for kinds 0 and 1, and one advance per entry for kind 8. Other kinds, or a
     * null indices, add nothing.
     */
    private int heightFromIndices(int height) {
        if (this.indices != null) {
            switch (this.kind) {
                case 0:
                case 1:
                    return height + BitmapFont.getAdvance(this.anchor);
                case 8:
                    return height + (this.indices.length * (BitmapFont.getAdvance(this.anchor) + 0));
                default:
                    break;
            }
        }
        return height;
    }

    /**
     * Returns the larger of the content width and the label width; the label is measured with font
     * 0.
     */
    public final int getWidth() {
        int width = 0;
        switch (this.kind) {
            case 0:
            case 1:
                // Content takes precedence, and indices are measured only when content is null.
                // Image content leaves the width at 0.
                if (this.content != null) {
                    if (this.content instanceof String) {
                        width = BitmapFont.stringWidth(this.anchor, (String) this.content);
                        break;
                    }
                    if (this.content instanceof String[]) {
                        width = BitmapFont.stringWidth(this.anchor, ((String[]) this.content)[this.index]);
                        break;
                    }
                    if (this.content instanceof DisplayItem) {
                        width = ((DisplayItem) this.content).getWidth();
                        break;
                    }
                    if (this.content instanceof DisplayItem[]) {
                        width = ((DisplayItem[]) this.content)[this.index].getWidth();
                    }
                    break;
                }
                if (this.indices != null) {
                    if (this.indices.length > 1 && this.index < this.indices.length) {
                        width = BitmapFont.stringWidth(this.anchor, this.strings[this.indices[this.index]]);
                        break;
                    }
                    width = BitmapFont.stringWidth(this.anchor, this.strings[this.indices[0]]);
                }
                break;
            case 4:
                if (this.content != null) {
                    int textWidth = 0;
                    byte[] frame;
                    if (this.content instanceof byte[]) {
                        frame = (byte[]) this.content;
                    } else {
                        // {text, image description}
                        textWidth = BitmapFont.stringWidth(this.anchor, (String) ((Object[]) this.content)[0]);
                        frame = (byte[]) ((Object[]) this.content)[1];
                    }
                    Image image = GMIDlet.images[frame[0]];
                    if (frame.length == 2) {
                        width = textWidth + image.getWidth();
                    } else {
                        // Frame width is the image width divided by byte 1, for example 96 / 3 =
                        // 32, plus any text width.
                        width = textWidth + (image.getWidth() / frame[1]);
                    }
                }
                break;
            case 8:
                if (this.content != null) {
                    String[] lines = (String[]) this.content;
                    for (int i = 0; i < lines.length; i++) {
                        // Only content lines are measured; kind 8 text held in indices gives a
                        // width of 0 here.
                        width = Math.max(width, BitmapFont.stringWidth(this.anchor, lines[i]));
                    }
                }
                break;
            case 9: {
                DisplayItem[] items = (DisplayItem[]) this.content;
                for (int i = 0; i < items.length; i++) {
                    // The row width is the sum of its child widths, which matches how paint
                    // advances the origin.
                    width += items[i].getWidth();
                }
                break;
            }
            case 10:
                // The line length comes from element 0 of the {length, color} array.
                width = ((int[]) this.content)[0];
                break;
            default:
                break;
        }
        if (this.textIndex != -1) {
            width = Math.max(width, BitmapFont.stringWidth(0, this.strings[this.textIndex]));
        }
        return width;
    }
}
