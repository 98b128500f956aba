/*
 * Handles multi-tap entry of up to eight uppercase letters or digits on a phone keypad. start
 * seeds the buffer and per-key tables, onKey cycles a digit key's characters or handles delete and
 * confirm, and paint commits a pending character after 1.5 seconds idle before drawing the
 * blinking input. Confirmation stores the text in result and sets done.
 */
package app.game;

public final class MultiTapEntry {
    /**
     * Characters per digit key in key order, so key 2 cycles A, B, C, 2; keyGroupSizes gives each
     * group's length.
     */
    private static String keyMap = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
    private static int[] keyGroupSizes = {1, 1, 4, 4, 4, 4, 4, 5, 4, 5};
    private static int[] keyGroupStarts;
    private static int inputX;
    private static int inputY;
    private static int length;
    /**
     * length is the index of the slot being edited, at most 7; a '-' (45) marks an empty slot.
     */
    private static char[] entered = new char[9];
    private static int frame;
    private static String title;
    public static String result;
    public static boolean done;
    public static int lastKey;
    public static int lastKeyTime;
    public static int repeatCount;

    public static final void start(String prompt, int x, int y, String initialValue) {
        title = prompt;
        done = false;
        inputX = x;
        inputY = y;
        if (initialValue != null && initialValue.length() != 0) {
            int max = Math.min(8, initialValue.length());
            for (int i = 0; i < max; ++i) {
                char value;
                if (((value = Character.toUpperCase(initialValue.charAt(i))) < 65 || value > 90)
                        && (value < 48 || value > 57)) {
                    value = 65;
                }
                entered[i] = value;
            }
            // The cursor sits on the last seeded character, so the next key press overwrites it.
            length = Math.max(0, max - 1);
        } else {
            entered[0] = 45;
            length = 0;
        }
        lastKeyTime = (int) System.currentTimeMillis() - 1500;
        repeatCount = 0;
        int current = 0;
        // Prefix sums of the group sizes: key 7 starts at 22, so three presses give P, Q, R.
        keyGroupStarts = new int[keyGroupSizes.length];
        for (int i = 0; i < keyGroupStarts.length; ++i) {
            keyGroupStarts[i] = current;
            current += keyGroupSizes[i];
        }
    }

    public static final void paintInput() {
        String msg = AppCanvas.messages[20];
        if (length == 0 && entered[length] == 45) {
            msg = null;
        }

        MathUtil.drawSoftKeys(msg, AppCanvas.messages[21]);
    }

    public static final boolean onKey(int key) {
        if (key >= 48 && key <= 57) {
            lastKeyTime = (int) System.currentTimeMillis();
            // A different key while a character is pending commits it and opens a '-' slot; at
            // slot 7 the new character replaces the last one instead.
            if (lastKey != key && repeatCount > 0) {
                repeatCount = 0;
                if (length < 7) {
                    ++length;
                    entered[length] = 45;
                }
            }
            lastKey = key;
            int group = key - 48;
            int start = keyGroupStarts[group];
            int count = keyGroupSizes[group];
            int index = start + (repeatCount % count);
            entered[length] = keyMap.charAt(index);
            ++repeatCount;
        } else {
            switch (AppCanvas.keyToSlot(key)) {
                case 2:
                case 7:
                    if (length > 0) {
                        --length;
                    }
                    break;
                // Confirm drops a trailing '-' and does nothing when no character remains.
                case 6:
                    int resultLength = length + 1;
                    if (entered[length] == 45) {
                        --resultLength;
                    }
                    if (resultLength > 0) {
                        result = new String(entered, 0, resultLength);
                        done = true;
                    }
            }
        }
        return true;
    }

    public static final void paint(ItemList display) {
        // After 1500 ms without a key, the pending character is committed as if a different key
        // had been pressed.
        if (repeatCount > 0 && (int) System.currentTimeMillis() - lastKeyTime > 1500 && length < 7) {
            ++length;
            repeatCount = 0;
            entered[length] = 45;
        }
        ++frame;
        BitmapFont.drawString(0, title, AppCanvas.screenWidth / 2, 2, 17);
        // The cursor slot is hidden in 3 of every 8 frames, while centring always counts it so the
        // text does not shift.
        int displayLength = (frame & 7) > 2 ? length + 1 : length;
        int startX = inputX - BitmapFont.charsWidth(0, entered, 0, length + 1) / 2;
        BitmapFont.drawChars(0, entered, 0, displayLength, startX, inputY, 36);
    }
}
