/*
 * Implements a scrolling list screen. Items are appended as FormItems, and computeVisibleCount
 * works out how many fit below the optional top icon and title. moveSelection moves topIndex so
 * the selection stays in view. handleKey turns keys into selection moves, choice cycling or
 * commands, which go to listener or switch the canvas to another Menu. updateLabels picks the
 * soft-key texts that paint draws in the bottom corners. While animating is set, a background
 * thread running run() asks for a repaint every 100 ms.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu implements Runnable {
    /**
     * Shared by all menus. paint starts it when animating and clears it otherwise, and clearing it
     * ends the loop in run.
     */
    public static Thread thread;
    public static boolean running;
    public MainCanvas listener;
    public static MainCanvas canvas;
    public boolean inputLocked;
    public FormItem leftCommand;
    public FormItem rightCommand;

    private String leftLabel;
    private String rightLabel;
    private Image leftIcon;
    private Image rightIcon;
    /**
     * Graphics anchor used for every item. The default 24 is RIGHT | TOP, so items hang from
     * offsetX, which the constructor puts 10 pixels inside the right edge.
     */
    public int alignment = 24;
    public int offsetX = 0;
    public int offsetY = 0;
    public Vector /*FormItem*/ items = new Vector();
    public Vector itemGroups[];
    public int pageIndex;
    public boolean pageLeft;
    public boolean pageRight;
    public FormItem selectedItem;
    public int selectedIndex = -1;
    /**
     * Index of the first item drawn. visibleCount is how many whole items fit from there, and it
     * stays -1 until computeVisibleCount first runs.
     */
    private int topIndex;
    private int visibleCount = -1;
    public int width;
    public int height;
    /**
     * When positive, this replaces height - offsetY as the space computeVisibleCount fits items
     * into.
     */
    public int fixedHeight = -1;
    public boolean animating;
    public int topIconId = -1;
    public int titleIndex = -1;
    public int flags;
    public int fontType;
    /**
     * Static, so a title set here is drawn two lines above the bottom by every menu's paint.
     */
    public static String title;

    /**
     * Takes off height whatever paint later translates down for the header: the icon height, one
     * font-0 line for the title, and a 4-pixel gap if either is present. For example, height 200
     * with a 30-pixel icon and no title becomes 166.
     */
    public Menu(int width, int height, int iconId, int titleId) {
        this.width = width;
        this.height = height;
        if (iconId >= 0) {
            topIconId = iconId;
            this.height -= GMIDlet.getImageHeight(iconId);
        }
        if (titleId >= 0) {
            titleIndex = titleId;
            this.height -= Font.getLineHeight(0);
        }
        if (titleId >= 0 || iconId >= 0) {
            this.height -= 4;
        }
        offsetX = width - 10;
    }

    public final void addItem(FormItem item) {
        items.addElement(item);
        item.parent = this;
    }

    public final FormItem createItem(int kind, Object content) {
        return createItem(kind, content, 6);
    }

    /**
     * Kind 2 is expanded into plain text rows of kind 1 and returns null. Any other kind becomes
     * one item, gets this menu as parent and is returned. For kind 2, a String is split at each
     * newline and each segment is wrapped to width - 4. An empty String gives one blank spacer
     * row, and other non-null content is taken as a String[] whose elements are each handled as
     * kind 2.
     */
    public final FormItem createItem(int kind, Object contents, int fontType) {
        if (kind == 2 && contents != null) {
            if (contents instanceof String) {
                String label = (String) contents;
                if (label.length() == 0) {
                    FormItem item = new FormItem(1, null, " ");
                    item.fontType = (byte) fontType;
                    item.offsetY = 2;
                    items.addElement(item);
                    return null;
                } else {
                    int startIndex = 0;
                    int endIndex;
                    if ((endIndex = label.indexOf("\n")) < 0) {
                        endIndex = label.length();
                    }

                    // each line is wrapped separately to the menu width
                    while (startIndex < label.length()) {
                        int lineIndex = 0;

                        String[] lines = wrapText(label.substring(startIndex, endIndex), this.width - 4, fontType);
                        FormItem item;
                        for (; lineIndex < lines.length; ++lineIndex) {
                            item = new FormItem(1, null, lines[lineIndex]);
                            item.fontType = (byte) fontType;
                            item.offsetY = 2;
                            items.addElement(item);
                        }

                        // Steps past the newline. With none left the segment runs to the end, so a
                        // trailing newline adds no row, while two newlines in a row give an empty
                        // row.
                        startIndex = endIndex + 1;
                        if ((endIndex = label.indexOf("\n", startIndex)) < 0) {
                            endIndex = label.length();
                        }
                    }

                    return null;
                }
            } else {
                String[] array = (String[]) contents;
                int length = array.length;

                for (int index = 0; index < length; ++index) {
                    createItem(2, array[index], fontType);
                }

                return null;
            }
        } else {
            FormItem item = new FormItem(kind, null, contents);
            item.fontType = (byte) fontType;
            items.addElement(item);
            item.parent = this;
            return item;
        }
    }

    /**
     * Scrolls back to the top and selects the first selectable item among those that fit. If none
     * is selectable the last visible one is chosen. With nothing visible, selectedIndex stays -1
     * and selectedItem keeps its old value. The listener is then told of the change along with the
     * previous item.
     */
    public final void updateSelection() {
        topIndex = 0;
        selectedIndex = -1;
        computeVisibleCount();
        int visibleLimit = Math.min(visibleCount, items.size());

        while (++selectedIndex < visibleLimit && !((FormItem) items.elementAt(selectedIndex)).isSelectable())  {
        }

        if (selectedIndex == visibleLimit) {
            selectedIndex = visibleLimit - 1;
        }

        FormItem previousItem = selectedItem;
        if (selectedIndex >= 0) {
            selectedItem = (FormItem) items.elementAt(selectedIndex);
        }

        updateLabels();
        if (selectedItem != null && listener != null)  {
            listener.handleCommand(this, previousItem, selectedItem);
        }
    }

    /**
     * Counts the whole items that fit from topIndex, stopping at the first that would overflow.
     * The space is height - offsetY (or fixedHeight) less one font-0 line plus one. For example,
     * 100 pixels with an 11-pixel line leaves 90. Items of height 18 with offsetY 2 add 20 each,
     * so the fifth reaches 100 and visibleCount is 4.
     */
    private void computeVisibleCount() {
        int heightAccum = 0;
        int itemCount = items.size();
        int availableHeight = height - offsetY;
        if (fixedHeight > 0) {
            availableHeight = fixedHeight;
        }

        availableHeight -= Font.getLineHeight(0) - 1;
        int currentIndex;
        if (!items.isEmpty()) {
            for (currentIndex = topIndex; currentIndex < itemCount; ++currentIndex) {
                FormItem item = (FormItem) items.elementAt(currentIndex);
                heightAccum += item.getHeight() + item.offsetY;
                if (heightAccum > availableHeight) {
                    break;
                }
            }
        } else {
            currentIndex = topIndex;
        }

        visibleCount = currentIndex - topIndex;
    }

    /**
     * Moves to the next selectable item up or down, scrolling when needed. Without flag 32 the
     * search stops one row past the visible range. If that row is not selectable, the selection
     * still lands on it and scrolls it into view. With flag 32 the search can run to the first or
     * last item.
     */
    private void moveSelection(boolean isPrevious) {
        if (items.isEmpty()) {
            return;
        }
        FormItem previousItem = selectedItem;
        int newIndex;
        int limit;
        FormItem candidateItem;
        if (isPrevious) {
            newIndex = Math.max(0, topIndex - 1);
            if ((flags & 32) != 0) {
                newIndex = 0;
            }

            for (;selectedIndex > newIndex; ) {
                --selectedIndex;
                candidateItem = (FormItem) items.elementAt(selectedIndex);
                if (candidateItem.isSelectable()) {
                    break;
                }
            }

            // Scrolling up puts the new selection at the top row.
            if (selectedIndex < topIndex) {
                topIndex = selectedIndex;
                computeVisibleCount();
            }
        } else {
            // limit is the index of the last fully visible row, and bottomLimit lets the search
            // reach one row past it.
            limit = topIndex + visibleCount;
            limit -= 1;
            int bottomLimit = Math.min(items.size() - 1, limit + 1);
            if ((flags & 32) != 0) {
                bottomLimit = items.size() - 1;
            }

            for (;selectedIndex < bottomLimit; ) {
                ++selectedIndex;
                candidateItem = (FormItem) items.elementAt(selectedIndex);
                if (candidateItem.isSelectable()) {
                    break;
                }
            }

            // scroll down until the selection is visible
            for (;selectedIndex > limit; ) {
                // visibleCount is recomputed after every one-row step, because rows can differ in
                // height.
                ++topIndex;
                computeVisibleCount();
                limit = topIndex + visibleCount;
                limit -= 1;
            }
        }

        selectedItem = (FormItem) items.elementAt(selectedIndex);
        updateLabels();
        if (listener != null)  {
            listener.handleCommand(this, previousItem, selectedItem);
        }
    }

    /**
     * The left label comes from leftCommand when it is an icon (kind 4, shown with text 20) or
     * plain text (kind 1). Otherwise it comes from the selected item: text 12 for kind 8, and for
     * a kind 0 item holding a String, FormItem or index list with no title; text 13 for other kind
     * 0 items. Anything left unset falls back to labelFor. The right label is hidden while the
     * selected item is in its selected state, the same test handleKey applies before firing
     * rightCommand.
     */
    public final void updateLabels() {
        leftLabel = null;
        rightLabel = null;
        leftIcon = null;
        if (selectedItem != null) {
            if (leftCommand != null && leftCommand.kind == 4)  {
                leftLabel = MainCanvas.texts[20];
                leftIcon = (Image) leftCommand.content;
            } else if (leftCommand != null && leftCommand.kind == 1)  {
                leftLabel = (String) leftCommand.content;
            } else if (selectedItem.kind == 0) {
                if ((selectedItem.content instanceof String || selectedItem.content instanceof FormItem || selectedItem.indices != null)
                    && selectedItem.titleId == -1) {
                    leftLabel = MainCanvas.texts[12];
                } else {
                    leftLabel = MainCanvas.texts[13];
                }
            } else if (selectedItem.kind == 8)  {
                leftLabel = MainCanvas.texts[12];
            }
        }

        if (leftLabel == null) {
            leftLabel = labelFor(leftCommand);
        }
        if (rightLabel == null && (selectedItem == null || !selectedItem.selected)) {
            rightLabel = labelFor(rightCommand);
        }

    }

    /**
     * Only kinds 0 and 3 have a label: the content string, or the text named by the first entry of
     * indices. Other kinds and null give null.
     */
    private static String labelFor(FormItem formItem) {
        if (formItem != null) {
            if (formItem.kind == 0)  {
                if (formItem.content instanceof String)  {
                    return (String) formItem.content;
                } else {
                    return MainCanvas.texts[formItem.indices[0]];
                }
            }
            if (formItem.kind == 3)  {
                return MainCanvas.texts[formItem.indices[0]];
            }

        }
        return null;
    }

    /**
     * Down (keyCodes[8] or 8) and up (keyCodes[7] or 2) move the selection unless input is locked.
     * Other keys, and movement keys while locked, go to a selected item of kind 0 or 8, which
     * becomes the command for the select and side keys. Keys the item does not claim fall back to
     * leftCommand or rightCommand. A kind 3 command is reported and then opens the Menu in its
     * content; other commands go to listener.handleItem.
     */
    public final void handleKey(int keyCode) {
        FormItem command = null;
        if ((keyCode == GMIDlet.keyCodes[8]
            || keyCode == Canvas.KEY_NUM8) && !inputLocked) {
            moveSelection(false);
            canvas.repaint();
        } else if (keyCode != GMIDlet.keyCodes[7] && keyCode != Canvas.KEY_NUM2 || inputLocked) {
            if (selectedItem != null && (selectedItem.kind == 0 || selectedItem.kind == 8)) {
                if (keyCode == GMIDlet.keyCodes[9]
                    || keyCode == GMIDlet.keyCodes[10]
                    || keyCode == GMIDlet.keyCodes[4]
                    || keyCode == GMIDlet.keyCodes[11]
                    || keyCode == GMIDlet.keyCodes[3]
                    || keyCode == Canvas.KEY_NUM5) {
                    command = selectedItem;
                    // cycle through the selector's choices
                    if (selectedItem.content instanceof Object[] && selectedItem.kind == 0)   {
                        // keyCodes[9] steps back and the other accepted keys step forward,
                        // wrapping at both ends. With three choices at index 0, keyCodes[9] gives
                        // 2.
                        if (keyCode == GMIDlet.keyCodes[9]) {
                            --selectedItem.index;
                            if (selectedItem.index < 0) {
                                selectedItem.index = (short) (((Object[]) selectedItem.content).length - 1);
                            }
                        } else {
                            ++selectedItem.index;
                            if (selectedItem.index == ((Object[]) selectedItem.content).length) {
                                selectedItem.index = 0;
                            }
                        }
                        } else if (selectedItem.indices != null
                            && selectedItem.indices.length > 1
                            && selectedItem.kind == 0) {
                        // Items with more than one index cycle through indices the same way.
                        if (keyCode == GMIDlet.keyCodes[9]) {
                            --selectedItem.index;
                            if (selectedItem.index < 0) {
                                selectedItem.index = (short) (selectedItem.indices.length - 1);
                            }
                        } else {
                            ++selectedItem.index;
                            if (selectedItem.index >= selectedItem.indices.length)   {
                                selectedItem.index = 0;
                            }
                        }
                        } else if (keyCode == GMIDlet.keyCodes[9]
                            || keyCode == GMIDlet.keyCodes[10]) {
                        // A side key on an item with nothing to cycle fires no command.
                        command = null;
                    }
                }

                // Repaints on any key while such an item is selected, even if nothing changed.
                canvas.repaint();
            }
        } else {
            moveSelection(true);
            canvas.repaint();
        }

        // Select keys reach leftCommand only when the selected item did not claim them. Key 5 does
        // so only while input is unlocked.
        if (command == null
            && (keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4] || !inputLocked && keyCode == Canvas.KEY_NUM5)
            && leftCommand != null)   {
            command = leftCommand;
        }
        if (command == null && keyCode == GMIDlet.keyCodes[12]
            && rightCommand != null
            && !inputLocked
            && (selectedItem == null || !selectedItem.selected)) {
            command = rightCommand;
        }

        if (command != null && command.kind == 3)  {
            if (listener != null)  {
                listener.handleItem(command, this);
            }
            canvas.setScreen((Menu) command.content);
            // Cleared so a kind 3 command is not passed to handleItem a second time.
            command = null;
        }
        if (command != null && listener != null)  {
            listener.handleItem(command, this);
        }
    }

    /**
     * Draws the header, bottom title, soft labels, scroll arrows and then the items. The header
     * translations equal what the constructor took off height, so height - 1 in the translated
     * space is the bottom row of the full area.
     */
    public final void paint(Graphics g) {
        // The thread field is static, so only one repaint thread runs. Setting it to null ends
        // run's loop when that thread next wakes.
        if (animating) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        } else {
            thread = null;
        }

        if (topIconId >= 0) {
            int x = width >> 1;
            GMIDlet.drawImageIndex(topIconId, x, 4, 17);

            int dy = GMIDlet.getImageHeight(topIconId);
            g.translate(0, dy);
        }

        if (titleIndex >= 0) {
            g.setColor(0xFF5900);
            Font.drawString(0, MainCanvas.texts[titleIndex], width >> 1, 4, 17);
            g.translate(0, Font.getLineHeight(0));
        }
        if (topIconId >= 0 || titleIndex >= 0) {
            g.translate(0, 4);
        }

        if (title != null) {
            Font.drawString(6, title, width >> 1, height - 1 - (Font.getLineHeight(6) << 1), 17);
        }

        if (leftLabel != null || rightLabel != null) {
            // Labels use screen x: subtracting the current translation puts the left one at x 1
            // and the right one at screen width - 1. They are anchored LEFT | BOTTOM (36) and
            // RIGHT | BOTTOM (40).
            int leftX = -g.getTranslateX() + 1;
            int leftY = height - 1;
            int textAlign1 = 36;
            int rightWidth = MainCanvas.screenWidth - 1;
            rightWidth -= g.getTranslateX();
            int rightALignMask = 40;
            // When keyCodes[11] equals keyCodes[1], the two sides and their anchors swap, so the
            // left command is drawn at the right edge.
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                int swapper = leftX;
                leftX = rightWidth;
                rightWidth = swapper;
                textAlign1 = 40;
                rightALignMask = 36;
            }

            // An icon takes the place of the label text, with its bottom edge at height + 1.
            if (leftIcon != null) {
                g.drawImage(leftIcon, leftX, height + 1 - leftIcon.getHeight(), textAlign1);
            } else if (leftLabel != null) {
                Font.drawString(0, leftLabel, leftX, leftY, textAlign1);
            }

            if (rightIcon != null) {
                g.drawImage(rightIcon, rightWidth, height + 1 - rightIcon.getHeight(), rightALignMask);
            } else if (rightLabel != null) {
                Font.drawString(0, rightLabel, rightWidth, leftY, rightALignMask);
            }
        }

        FormItem selectedItem = this.selectedItem;
        UpgradeScreen.drawArrows(this, hasNext(), hasPrevious(), pageLeft, pageRight);
        g.translate(offsetX, offsetY);
        // Counts down the rows left to draw. The check comes after painting, so one item is drawn
        // even when visibleCount is 0.
        int countAccum = visibleCount;
        for (int i = topIndex; i < items.size(); ++i) {
            FormItem item = (FormItem) items.elementAt(i);
            boolean selectedItemHighlight = false;
            if (selectedItem != null && item == selectedItem && (selectedItem.kind == 0 || selectedItem.kind == 8 || selectedItem.kind == 9)) {
                selectedItemHighlight = true;
            }

            if (selectedItemHighlight && (flags & 128) == 0) {
                int tx = g.getTranslateX();
                int ty = g.getTranslateY();
                g.translate(-tx, -ty);
                selectedItem.getHeight();

                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
            }

            // Selectable kinds get their selected or normal font on every frame, or font 6 for
            // every row when flag 2 is set.
            if (item.kind == 0 || item.kind == 8 || item.kind == 9) {
                if (i == selectedIndex) {
                    if ((flags & 2) != 0)   {
                        item.fontType = 6;
                    } else {
                        item.fontType = item.selectedFont;
                    }
                } else if ((flags & 2) != 0)   {
                    item.fontType = 6;
                } else {
                    item.fontType = item.normalFont;
                }
            }

            // The clip is reset to the whole canvas in screen coordinates before each item, so a
            // clip set while painting one item cannot cut off the next.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
            if (item == selectedItem) {
                // remember the on-screen bounds of the selected item
                int itemWidth = item.getWidth();
                int itemHeight = item.getHeight();
                item.boundsX = (short) (g.getTranslateX() + item.offsetX);
                item.boundsY = (short) (g.getTranslateY() + item.offsetY);
                item.boundsWidth = (short) itemWidth;
                item.boundsHeight = (short) itemHeight;
                // Bounds are moved from the anchor point to the top-left corner, using the
                // HCENTER, LEFT and RIGHT bits (13) and the TOP, BOTTOM and BASELINE bits (112).
                // With the default RIGHT | TOP, an anchor at x 150 and width 40 give boundsX 110.
                int align = alignment & 13;
                int alignY = alignment & 112;
                if (align == Graphics.HCENTER)    {
                    item.boundsX -= item.boundsWidth / 2;
                }
                if (align == Graphics.RIGHT)    {
                    item.boundsX -= item.boundsWidth;
                }
                if (alignY == Graphics.BOTTOM)    {
                    item.boundsY -= item.boundsHeight;
                }
            }

            item.paint(g, alignment);
            // Moves down by the item's height plus its offset, the same amount computeVisibleCount
            // adds up.
            g.translate(0, item.offsetY + item.getHeight());
            --countAccum;
            if (countAccum <= 0) {
                break;
            }
        }
    }

    /**
     * Returns the text as one line when it is narrower than width. Otherwise it is split by
     * wrapTextInto into a new Vector.
     */
    public static final String[] wrapText(String text, int width, int fontType) {
        if (Font.getStringWidth(fontType, text) > width) {
            return wrapTextInto(new Vector(), text, width, fontType);
        } else {
            String[] singleLine = {
                    text
            };

            return singleLine;
        }
    }

    // splits the text into lines narrower than width, breaking at spaces where possible
    public static final String[] wrapTextInto(Vector lines, String text, int width, int fontType) {
        // lastIndex is where the current line starts, index is the next candidate end (a space or
        // the end of the text), and i is the previous candidate. When the text up to index gets
        // too wide, the line ends at i, with i stepped back one character at a time if even that
        // is too wide. If each character is one unit and width is 6, "aa bb cc dd" becomes "aa bb"
        // and "cc dd", and the space at index 5 is dropped.
        int lastIndex = 0;
        int currentBreak = 1;
        int i = currentBreak;
        int index = currentBreak;
        while (lastIndex < index) {
            if (Font.getStringWidth(fontType, text.substring(lastIndex, index)) >= width) {
                while (Font.getStringWidth(fontType, text.substring(lastIndex, i)) >= width) {
                    --i;
                }

                int nextSpace;
                // When no space follows, the break moves back to just after the last space in the
                // line, as long as that space is past the line's first character. Otherwise the
                // word is cut at i.
                if ((nextSpace = text.indexOf(32, i + 1)) == -1) {
                    int backPointer = i;
                    while (backPointer > lastIndex) {
                        --backPointer;
                        if (text.charAt(backPointer) == 32) {
                            break;
                        }
                    }
                    if (backPointer > lastIndex + 1) {
                        i = backPointer + 1;
                    }

                    lines.addElement(text.substring(lastIndex, i));
                    lastIndex = i;
                } else {
                    lines.addElement(text.substring(lastIndex, i));
                    lastIndex = text.charAt(i) == 32 ? i + 1 : i;
                }
            } else if (index == text.length()) {
                lines.addElement(text.substring(lastIndex, index));
                break;
            }

            i = index;
            // With no further space, both candidates jump to the end of the text, so the next
            // overflow is cut back from there.
            if ((index = text.indexOf(' ', index + 1)) == -1) {
                i = index = text.length();
            }
        }

        String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    /**
     * True when rows are scrolled out above topIndex.
     */
    public final boolean hasPrevious() {
        if (topIndex > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when rows remain after the last one that fits.
     */
    public final boolean hasNext() {
        if (topIndex + visibleCount < items.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Repaints every 100 ms while the shared thread field is set. The check after the sleep stops
     * the loop without one more repaint once paint has cleared it. running shows whether the loop
     * is active.
     */
    public final void run() {
        running = true;
        while (thread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignore) {
            }

            if (thread == null) {
                break;
            }

            canvas.repaint();
        }

        running = false;
    }

}
