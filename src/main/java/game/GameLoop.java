/*
 * Runs a frame loop paced to 100 ms steps, with pause support and a bitmask of held keys. tick
 * advances the clock from wall time and calls onUpdate and onRender, while waitFrame repaints and
 * sleeps out the rest of the step. Timing and key state are static fields, so every instance
 * shares them. reset sets lastFrameTimeMs to the current time; without it, the first tick measures
 * from zero.
 */
package game;

public class GameLoop
{
    public static int totalTimeMs;
    public static int updateIndex;
    public static int stepTimeMs;

    public static int activeKeyVk;
    public static int mappedActionIndex;
    public static int pressedKeyFlags;
    public static int stopRequest;
    private static final int TARGET_STEP_MS = 100;
    public static boolean isPaused;
    private int savedTotalTimeMs;
    private int lastFrameTimeMs;

    public void pressKey(int vkCode)
    {
        // Each held key sets one bit. A key that maps to no slot still sets bit 0; for example '5'
        // maps to slot 1 and sets bit value 2.
        activeKeyVk = vkCode;
        mappedActionIndex = keyToSlot(vkCode);
        pressedKeyFlags |= (1 << mappedActionIndex);
    }

    public final void releaseKey(int vkCode)
    {
        pressedKeyFlags &= ~(1 << keyToSlot(vkCode));
    }

    // Maps number keys first, then game actions, to a bit index in pressedKeyFlags.
    private int keyToSlot(int vkCode)
    {
        switch (vkCode)
        {
            case '2':
                return 4;
            case '4':
                return 2;
            case '5':
                return 1;
            case '6':
                return 3;
            case '8':
                return 5;
        }

        int action = MainCanvas.mapKeyCode(vkCode);

        switch (action)
        {
            case 7:
                return 4;
            case 9:
                return 2;
            case 10:
                return 3;
            case 8:
                return 5;
            case 3:
                return 1;
        }

        return 0;
    }

    private static int nowMillis()
    {
        // Truncating to int still gives correct differences after wraparound, because int
        // subtraction is modular, as long as the real gap fits in an int.
        return (int) System.currentTimeMillis();
    }

    public final void pause()
    {
        isPaused = true;
        // Held keys are cleared so that no key stays pressed across the pause, and the clock is
        // saved for resume to restore.
        pressedKeyFlags = 0;
        savedTotalTimeMs = totalTimeMs;
    }

    public void resume()
    {
        pressedKeyFlags = 0;
        totalTimeMs = savedTotalTimeMs;
        // Restarting lastFrameTimeMs here keeps the paused interval out of the next step.
        lastFrameTimeMs = nowMillis();
        isPaused = false;
    }

    public final boolean waitFrame()
    {
        try
        {
            int startMs = nowMillis();
            MainCanvas.repaintAndWait();
            // For example, a repaint that takes 30 ms leaves a 70 ms sleep; one that takes 100 ms
            // or more only yields.
            int sleepMs = TARGET_STEP_MS - (nowMillis() - startMs);

            if (sleepMs > 0)
            {
                int maxSleepMs = Math.min(TARGET_STEP_MS, sleepMs);
                Thread.sleep(maxSleepMs);
            }
            else
            {
                Thread.yield();
            }
        }
        catch (Exception e)
        {
        }

        // Any non-zero value set through setStopRequested makes this return true.
        if (stopRequest != 0)
        {
            return true;
        }

        return false;
    }

    private void updateElapsed()
    {
        int now = nowMillis();
        int dt = now - lastFrameTimeMs;
        lastFrameTimeMs = now;
        // The measured gap passes through MathUtil.clamp with bounds 0 and 125, and that result,
        // not the raw dt, is what advances totalTimeMs.
        stepTimeMs = MathUtil.clamp(dt, 0, 125);
        totalTimeMs += stepTimeMs;
    }

    public final synchronized void tick()
    {
        if (isPaused)
        {
            return;
        }

        updateElapsed();
        countUpdate();

        // This is checked again because countUpdate can be overridden and may pause the loop; in
        // that case update and render are skipped for this frame.
        if (isPaused)
        {
            return;
        }

        onUpdate();
        onRender();
    }

    public void onUpdate()
    {
    }

    public void onRender()
    {
    }

    public final void setStopRequested(int value)
    {
        stopRequest = value;
    }

    public void reset()
    {
        stopRequest = 0;
        lastFrameTimeMs = nowMillis();
        savedTotalTimeMs = 0;
        totalTimeMs = 0;
        updateIndex = 0;
    }

    public void onPause()
    {
    }

    public void countUpdate()
    {
        updateIndex++;
    }
}
