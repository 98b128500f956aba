package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Renders a list of framework menu items.
 */
public final class ItemList {

    public static final String[] wrapText(String text, int width, int font) {        // if the text does not fit, wrap it
        String[] fragments;
        // Text that fits is returned as one fragment without scanning, so an empty string gives
        // one empty fragment.
        if (BitmapFont.stringWidth(font, text) > width) {
            Vector temp = new Vector();
            fragments = wrapTextInto(temp, text, width, font);      // wrap to given size
        } else {
            fragments = new String[1];
            fragments[0] = text;
        }
        return fragments;
    }

    public static final String[] wrapTextInto(Vector labels, String text, int width, int font) {        // analyze text length, decide which words fit in given width
        // Walks the text one word at a time. prevSpace ends the longest candidate that still fit
        // and nextSpace ends the candidate being tried, so beginIndex <= prevSpace <= nextSpace.
        // Lines are appended to labels, and the returned array holds every element of labels,
        // including any it held before the call.
        for (int beginIndex = 0, prevSpace = 1, nextSpace = 1; beginIndex < nextSpace; ) {        // throughout the string, one word at a time
            // between words
            if (BitmapFont.stringWidth(font, text.substring(beginIndex, nextSpace)) >= width) {                        // try to add the next word, if line is exceeded, break
                // if the first word does not fit, break the word letter by letter
                while (BitmapFont.stringWidth(font, text.substring(beginIndex, prevSpace)) >= width) {
                    // Shrinks the candidate one character at a time until it fits. This splits a
                    // word wider than the width across lines.
                    prevSpace--;
                }
                // This applies only to the last word of the text. The break moves back to just
                // after the previous space, so the earlier line keeps that space, unless no space
                // lies past the line's first character. E.g. with one width unit per character and
                // width 6, "ab cd ef" becomes "ab " and "cd ef".
                if (text.indexOf(' ', prevSpace + 1) == -1)            // after breaking the word, look for more space chars
                {
                    int lastSpace = prevSpace;
                    while (lastSpace > beginIndex)    // if end was reached, find previous space char in string
                    {
                        lastSpace--;
                        if (text.charAt(lastSpace) == ' ') {
                            break;                                                // space char found, break
                        }
                    }
                    if (lastSpace > beginIndex + 1) {
                        prevSpace = lastSpace + 1;
                    }
                    labels.addElement(text.substring(beginIndex, prevSpace));        // label found, add it to list
                    beginIndex = prevSpace;                                            // start looking from next space
                } else            // end was not reached, try to add word delimited by next space char
                {
                    labels.addElement(text.substring(beginIndex, prevSpace));        // label found, add it to list
                    // A break at a space drops that space. A break inside a word keeps the
                    // remaining letters for the next line.
                    beginIndex = text.charAt(prevSpace) == ' ' ? prevSpace + 1 : prevSpace;        // skip the space, keep the rest of a broken word
                }
            } else if (nextSpace == text.length())
            // the rest of the text fits on one line
            {
                labels.addElement(text.substring(beginIndex, nextSpace));
                break;
            }
            prevSpace = nextSpace;
            // indexOf gives -1 after the last space, so the whole rest of the text becomes the
            // next candidate. That lets the nextSpace == text.length() branch end the loop.
            if ((nextSpace = text.indexOf(' ', nextSpace + 1)) == -1) {
                prevSpace = nextSpace = text.length();
            }
        }

        String[] labelsArray = new String[labels.size()];        // move labels to a string array
        labels.copyInto(labelsArray);
        return labelsArray;
    }

    // »»»»» public members »»»»»
    public Vector items = new Vector();

    // default coordinates
    public int offsetX = 0;
    public int offsetY = 0;

    public int anchor = Graphics.TOP | Graphics.HCENTER;
    public int width;
    public int height;
    public int groupIndex;
    /**
     * A positive value replaces height - offsetY as the page height in computePage.
     */
    public int fixedLimit = -1;
    // arrows indicate if there are hidden items before/after the currently visible items
    public boolean arrowTop;
    public boolean arrowBottom;

    public int flags;
    // »»»»» private members »»»»»
    private int pageSize = -1;
    public Vector[] itemGroups;
    // these variables are set by reset()
    public boolean showLabels = true;
    public int selectedIndex = -1;
    public DisplayItem selected;
    // menu labels
    public String leftLabel;
    public String rightLabel;
    // menu commands
    public DisplayItem leftCommand;
    public DisplayItem rightCommand;
    // menu icons
    private Image leftIcon;
    private Image rightIcon;
    // index of first item shown on screen
    private int firstIndex;
    public boolean disabled;
    public AppCanvas listener;          // if set, will receive callbacks when drawing items
    // used to determine available space on screen
    public static AppCanvas display;

    // »»»»» methods »»»»»
    public ItemList(int w, int h) {
        this.width = w;
        this.height = h;
    }


    public final void addItem(DisplayItem di) {

        // The index is stored as a short, so it matches the position only for the first 32767
        // items. appendItem does not assign it here.
        di.index = (short) items.size();                        // set index value
        items.addElement(di);                                    // add to ItemList

    }
    
    /*
     * Appends a display item to this menu, indicating the content and alignment of the item.
     *
     * @param type the type of item to append
     * @param content the content of the item to append
     * @param alignment text alignment
     * @return null if the item was a text type, or the appended menu item otherwise
     */

    public final DisplayItem appendItem(int type, Object content) {
        return appendItem(type, content, 2);
    }


    /**
     * Type 2 with non-null content adds one kind 1 item with posY 2 for each wrapped line and
     * returns null. Any other type, or null content, adds exactly one item and returns it.
     */
    public final DisplayItem appendItem(int type, Object content, int alignment) {

        // if it is a label/word wrap item, create as many items as needed
        if ((type == 2) && (content != null)) {
            if (content instanceof String) {
                String text = (String) content;

                // if the string is empty it represents a blank line
                if (text.length() == 0) {
                    DisplayItem di = new DisplayItem(1, null, " ");
                    di.anchor = (byte) alignment;
                    di.posY = 2;
                    items.addElement(di);
                    return null;
                }

                String[] labelsArray;
                int prevIndex = 0;
                int nextIndex = text.indexOf("\n");
                if (nextIndex < 0) {
                    nextIndex = text.length();
                }
                // analyze the complete text length, decide which words fit in given width
                // start in this label
                while (prevIndex < text.length()) {

                    labelsArray = wrapText(text.substring(prevIndex, nextIndex), width, alignment);

                    for (int i = 0; i < labelsArray.length; i++) {
                        DisplayItem di = new DisplayItem(1, null, labelsArray[i]);
                        di.anchor = (byte) alignment;
                        di.posY = 2;
                        items.addElement(di);
                    }

                    prevIndex = nextIndex + 1;                                        // jump over \n
                    nextIndex = text.indexOf("\n", prevIndex);
                    if (nextIndex < 0) {
                        nextIndex = text.length();
                    }
                }
            } else            // support for text array labels (each array element will be displayed as a single line of text)
            {
                // Content that is not a String must be a String[], otherwise this throws
                // ClassCastException. Each element is appended on its own, so it is still wrapped
                // and split at newlines.
                for (int i = 0, length = ((String[]) content).length; i < length; i++) {
                    appendItem(2, ((String[]) content)[i], alignment);
                }
            }

            return null;
        }
        // else just add the item, as there is no need to wrap its content
        else {
            DisplayItem di = new DisplayItem(type, null, content);
            di.anchor = (byte) alignment;
            items.addElement(di);                                            // add to ItemList
            return di;
        }

    }

    /*
     * Resets this menu to its initial state; recalculates the visible items and scrolls the list to the top.
     * The focus returns to the first selectable visible item.
     * The active soft key labels are updated.
     */

    public final void reset() {

        firstIndex = 0;

        computePage();

        // set initial focused item
        final int iMax = Math.min(pageSize, items.size());
        // Focus goes to the first selectable item on the first page, or to the last visible item
        // if none is selectable. With an empty list or an empty page, iMax is 0, selectedIndex
        // ends at -1 and selected keeps its previous value.
        selectedIndex = iMax;

        for (int i = 0; i < iMax; i++) {
            if (((DisplayItem) items.elementAt(i)).isSelectable()) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex == iMax) {
            selectedIndex = iMax - 1;
        }

        if (selectedIndex >= 0) {
            selected = ((DisplayItem) items.elementAt(selectedIndex));
        }

        updateLabels();
    }

    /*
     * Computes how many items, starting at <i>firstIndex</i>, fit in the available height.
     * Note that the current <i>selectedIndex</i> is never altered by this method.
     */
    public final void computePage() {
        int y = 0;

        final int size = items.size();
        // Each item takes posY plus its height, and the first item that overflows is not counted.
        // E.g. maxHeight 40 and items with posY 2 and height 10 reach 12, 24, 36, 48, so pageSize
        // is 3. pageSize is 0 for an empty list.
        final int maxHeight = (fixedLimit > 0 ? fixedLimit : height - offsetY);

        int index = firstIndex;

        if (!items.isEmpty()) {
            for (; index < size; ++index) {
                final DisplayItem item = (DisplayItem) items.elementAt(index);

                y += item.posY + item.getHeight();
                if (y > maxHeight) {
                    // next item goes outside of the menu, stop looking for more items
                    break;
                }

            }
        }

        pageSize = index - firstIndex;
    }

    /*
     * Moves the current selection one selectable item up or down, scrolling the list when needed.
     * @param up true to move up, false to move down
     */
    private void moveSelection(boolean up) {
        if (items.isEmpty()) {
            return;
        }

        if (up) {
            // The selection may step one item above the page, which then scrolls up. Flag 0x20
            // lets it move anywhere up to the first item.
            int minIndex = Math.max(0, firstIndex - 1);

            if ((flags & 0x20) != 0) {
                minIndex = 0;
            }

            // If no selectable item lies in range, the selection still stops on minIndex, even
            // though that item is not selectable.
            while (selectedIndex > minIndex) {
                --selectedIndex;
                selected = ((DisplayItem) items.elementAt(selectedIndex));

                if (selected.isSelectable()) {
                    break;
                }
            }

            if (selectedIndex < firstIndex) {
                firstIndex = selectedIndex;
                computePage();
            }
        } else {
            // Mirrors the upward case: at most one item past the last visible one, or any item up
            // to the end when flag 0x20 is set.
            int maxIndex = (firstIndex + pageSize - 1);
            maxIndex = Math.min(items.size() - 1, maxIndex + 1);

            if ((flags & 0x20) != 0)
            {
                maxIndex = items.size() - 1;
            }

            while (selectedIndex < maxIndex) {
                ++selectedIndex;
                selected = ((DisplayItem) items.elementAt(selectedIndex));

                if (selected.isSelectable()) {
                    break;
                }
            }

            // Items differ in height, so the page is recomputed after each one-item scroll until
            // the selection lies on it.
            while (selectedIndex > (firstIndex + pageSize - 1)) {
                ++firstIndex;
                computePage();
            }
        }
        // Reassigned here because the loops above may not run, e.g. when the selection is already
        // at its limit.
        selected = ((DisplayItem) items.elementAt(selectedIndex));

        updateLabels();
    }


    /*
     * Updates the soft key labels after processing a key event.
     */
    public final void updateLabels() {

        // update soft key labels

        leftLabel = null;
        rightLabel = null;
        leftIcon = null;

        // Flag 0x4000 suppresses the labels taken from the focused item, while the commands' own
        // labels below still apply. A kind 4 left command (icon plus message 20) wins over a kind
        // 1 left command (its text), which wins over labels from the focused item.
        if ((selected != null) && ((flags & 0x4000) == 0)) {
            if ((leftCommand != null) && (leftCommand.kind == 4)) {
                leftLabel = AppCanvas.messages[20];
                leftIcon = (Image) leftCommand.content;
            } else if ((leftCommand != null) && (leftCommand.kind == 1)) {
                leftLabel = (String) leftCommand.content;
            } else if (selected.kind == 0) {
                if (((selected.content instanceof String) || (selected.content instanceof DisplayItem) || (selected.indices != null)) && (selected.textIndex == -1)) {
                    leftLabel = AppCanvas.messages[12];
                } else {
                    leftLabel = AppCanvas.messages[13];
                }
            } else if (selected.kind == 8) {
                leftLabel = AppCanvas.messages[12];
            }
        }

        if (leftLabel == null) {
            leftLabel = labelOf(leftCommand);
        }

        // The right label shows only while the focused item is not in its selected state.
        // handleKey uses the same condition before running the right command.
        if ((rightLabel == null) && ((selected == null) || !selected.selected)) {
            rightLabel = labelOf(rightCommand);
        }

    }


    /*
     * Gets the label that corresponds to an item.
     * @param item
     * @return the string label of the item, or null if it is not an item with text
     */
    private static String labelOf(DisplayItem item) {
        String label = null;
        if (item != null) {
            if (item.kind == 0) {
                if (item.content instanceof String) {
                    label = (String) item.content;
                } else {
                    // Kind 0 content that is not a String needs a non-null indices array,
                    // otherwise this throws.
                    label = AppCanvas.messages[item.indices[0]];
                }
            } else if (item.kind == 3) {
                label = AppCanvas.messages[item.indices[0]];
            }
        }

        return label;
    }


    /*
     * Processes a key pressed for a item.
     */
    public final void handleKey(int code) {
        DisplayItem target = null;

        // check navigation through key
        if (((code == GMIDlet.keyCodes[8]) || (code == 56)) && !disabled)   // move focus down
        {
            moveSelection(false);
            display.repaint();
        } else if (((code == GMIDlet.keyCodes[7]) || (code == 50)) && !disabled)   // move focus up
        {
            moveSelection(true);
            display.repaint();
        } else if ((selected != null) && ((selected.kind == 0) || (selected.kind == 8))) {
            boolean change = false;

            // 53 is the same code as the '5' checked below. keyCodes[11] counts only while flag
            // 0x4000 is clear.
            change |= (code == GMIDlet.keyCodes[3]) || (code == 53);
            change |= (code == GMIDlet.keyCodes[11]) && ((flags & 0x4000) == 0);
            change |= (code == GMIDlet.keyCodes[9]) || (code == GMIDlet.keyCodes[10]);

            if (change)            // next possible value
            {
                target = selected;

                // Option lists cycle with wrap-around: keyCodes[9] steps back, and every other
                // change key steps forward. E.g. with three options, index 2 forward becomes 0 and
                // index 0 back becomes 2.
                if ((selected.content instanceof Object[]) && (selected.kind == 0)) {
                    if (code == GMIDlet.keyCodes[9]) {
                        if (--selected.index < 0) {
                            selected.index = (short) (((Object[]) selected.content).length - 1);
                        }
                    } else if (++selected.index == ((Object[]) selected.content).length) {
                        selected.index = 0;
                    }
                } else if ((selected.indices != null) && (selected.indices.length > 1) && (selected.kind == 0)) {
                    if (code == GMIDlet.keyCodes[9]) {
                        if (--selected.index < 0) {
                            selected.index = (short) (selected.indices.length - 1);
                        }
                    } else if (++selected.index >= selected.indices.length) {
                        selected.index = 0;
                    }
                } else if (code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10])
                {
                    // For items with nothing to cycle, keys 9 and 10 do nothing, while the other
                    // change keys make the item itself the target.
                    target = null;
                }
            }

            display.repaint();
        }

        // Runs only when no item value was changed. The left command answers its keys even while
        // disabled, except '5', which counts only when not disabled.
        if ((target == null) && ((code == GMIDlet.keyCodes[11]) || (code == GMIDlet.keyCodes[3]) || (code == GMIDlet.keyCodes[4]) || (!disabled && (code == '5'))) && (leftCommand != null)) {
            target = leftCommand;
        }
        if ((target == null) && (code == GMIDlet.keyCodes[12]) && (rightCommand != null) && !disabled && ((selected == null) || !selected.selected)) {
            target = rightCommand;
        }

        // a command holding another list opens that list
        if ((target != null) && (target.kind == 3)) {
            // The listener hears about a submenu command before the display switches to the
            // ItemList in its content. target is then cleared, so the listener is not called a
            // second time.
            if (listener != null) {
                listener.onMenuAction(target, this);
            }
            display.setMenu((ItemList) target.content);
            target = null;
        }

        // run command
        if (target != null) {
            if (listener != null) {
                listener.onMenuAction(target, this);
            }
        }

    }

    public final void paint(Graphics g) {

        // Draw the menu labels
        if (showLabels) {
            if ((leftLabel != null) || (rightLabel != null)) {

                // Soft-key positions undo the current translation, so labels sit at the screen's
                // bottom corners wherever the origin is.
                int leftX = -g.getTranslateX() + 1;
                int rightX = (-g.getTranslateX() + AppCanvas.screenWidth - 1);

                int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
                int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;

                // When these two key codes are equal, the sides swap, anchors included.
                if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                    final int a = leftX;
                    leftX = rightX;
                    rightX = a;
                    leftAnchor = rightAnchor;
                    rightAnchor = (Graphics.BOTTOM | Graphics.LEFT);
                }

                if (leftIcon != null) {
                    g.drawImage(leftIcon, leftX, AppCanvas.screenHeight + 1 - leftIcon.getHeight(), leftAnchor);
                } else if (leftLabel != null) {
                    BitmapFont.drawString(0, leftLabel, leftX, AppCanvas.screenHeight - 1, leftAnchor);
                }

                if (rightIcon != null) {
                    g.drawImage(rightIcon, rightX, AppCanvas.screenHeight + 1 - rightIcon.getHeight(), rightAnchor);
                } else if (rightLabel != null) {
                    BitmapFont.drawString(0, rightLabel, rightX, AppCanvas.screenHeight - 1, rightAnchor);
                }
            }
        }
        // draw the ItemList arrows (above/below title)
        MenuScreen.drawArrows(this, hasNext(), hasPrevious(), arrowTop, arrowBottom);


        // Draw the ItemList items
        {
            final int itemsOffsetX = offsetX;
            final int itemsOffsetY = offsetY;
            // These translations are not undone after the loop, so later drawing on g starts from
            // the moved origin.
            g.translate(itemsOffsetX, itemsOffsetY);

            DisplayItem it;
            // At least one item is painted when any remain, even if pageSize is 0, because
            // remaining is checked only after painting.
            int remaining = pageSize;

            for (int index = firstIndex; index < items.size(); index++) {
                it = (DisplayItem) items.elementAt(index);

                // set the current anchor of the item
                switch (it.kind) {
                    case 0:
                    case 8:
                    case 9:
                        // Flag 2 forces anchor 2 on these item kinds. Otherwise the focused item
                        // uses defaultAnchor and the rest use initialAnchor.
                        if (index == selectedIndex) {
                            if ((flags & 2) != 0) {
                                it.anchor = 2;
                            } else {
                                it.anchor = it.defaultAnchor;
                            }
                        } else
                        {
                            if ((flags & 2) != 0) {
                                it.anchor = 2;
                            } else {
                                it.anchor = it.initialAnchor;
                            }
                        }
                }

                // clip to the whole screen
                g.setClip(-g.getTranslateX(), -g.getTranslateY(), display.getWidth(), display.getHeight());

                int w = it.getWidth();
                int h = it.getHeight();

                // Bounds are in screen pixels, adjusted for the list anchor and stored as short.
                // E.g. translation x 100, posX 0 and width 40 with HCENTER give boundsX 80.
                it.boundsX = (short) (g.getTranslateX() + it.posX);
                it.boundsY = (short) (g.getTranslateY() + it.posY);
                it.boundsWidth = (short) w;
                it.boundsHeight = (short) h;

                switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                    case Graphics.HCENTER:
                        it.boundsX -= it.boundsWidth / 2;
                        break;
                    case Graphics.RIGHT:
                        it.boundsX -= it.boundsWidth;
                        break;
                    default:
                }

                switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) {
                    case Graphics.BOTTOM:
                        it.boundsY -= it.boundsHeight;
                        break;
                    default:
                }

                // A listener draws the item in place of the item's own paint.
                if (listener != null) {
                    listener.onMenuItem(this, it, anchor);
                } else {
                    it.paint(g, anchor);
                }

                // Advances by the same posY plus height that computePage sums, so the painted page
                // matches pageSize.
                g.translate(0, it.posY + it.getHeight());

                if (--remaining <= 0) {
                    break;
                }
            }
        }
    }


    // »»»»» properties »»»»»
    public final boolean hasPrevious()
    {
        return (firstIndex > 0);
    }

    public final boolean hasNext()
    {
        return ((firstIndex + pageSize) < items.size());
    }


}
