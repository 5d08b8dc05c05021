/*
 * Runs a game loop on the display's serial-call queue: run does one frame and, unless paused or
 * destroyed, queues itself again with callSerially. The first run does one-time setup (timing
 * ring, texts, lifecycle event 2), and startApp schedules that first run; after a pause it
 * requests a resume that run applies on its next pass. runScheduled, guarded by
 * synchronized(this), stops startApp from queuing a second run while one is pending. An eight-slot
 * ring of frame durations gives the clamped average passed to onTick. Lifecycle codes used here
 * are 0 on pause, 1 on resume, 2 at first frame and 3 on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Game midlet base class.
public abstract class GameMidlet extends MIDlet implements Runnable
{
    // Rolling frame timing state.
    private long lastTime;
    /**
     * Next ring slot to overwrite, kept in 0..7 by masking with 7.
     */
    private int sampleIndex;
    private int[] frameTimes;
    /**
     * Sum of the eight slots, each counted as at most 500 ms, while the slots themselves keep the
     * raw durations.
     */
    private int frameTimeSum;
    private boolean started;
    private boolean initDone;
    public boolean destroyed;
    private boolean forced;
    private boolean paused;
    private boolean resumeRequested;
    /**
     * True while a run is queued or executing; startApp sets it, and run clears it when it stops
     * rescheduling.
     */
    private boolean runScheduled;

    /**
     * Each constructor overwrites this, so the static helpers act on the most recently built
     * midlet.
     */
    private static GameMidlet instance;
    private static Thread worker;
    private static boolean skipTiming;

    // Registers the singleton with the platform.
    public GameMidlet()
    {
        instance = this;
        Platform.attach(this);
    }

    // Returns the current midlet singleton.
    public static GameMidlet getInstance()
    {
        return instance;
    }

    // Runs one frame and reschedules itself through callSerially.
    public void run()
    {
        try
        {
            if (!initDone)
            {
                // The ring is allocated here rather than in the constructor, so resetTiming and
                // the timing getters must not be called before the first frame.
                frameTimes = new int[0x08];
                resetTiming();
                Platform.loadTexts();
                onLifecycle(2);
                initDone = true;
            }
            // A resume requested by startApp is applied here on the display thread, before the
            // frame, so onLifecycle(1) runs in the same thread as onTick.
            if (resumeRequested)
            {
                onLifecycle(1);
                Platform.setState(1);
                paused = false;
                resumeRequested = false;
                Platform.flushFrame();
            }
            if (!paused && !destroyed)
            {
                // averageFrameTime advances the ring first, so lastFrameTime on the next line
                // returns the duration just measured.
                int average = averageFrameTime();
                if (!skipTiming)
                {
                    Platform.getCanvas().onFrame(lastFrameTime());
                }
                // Cleared whether or not it suppressed a notification, so skipNextTiming affects
                // exactly one frame.
                skipTiming = false;
                onTick(average);
                Platform.setState(2);
                Platform.flushFrame();
                Platform.endFrame();
            }
            Thread.yield();
        }
        catch (Exception exception)
        {
        }
        finally
        {
            // Reached even when the frame throws, because the catch above swallows the exception,
            // so one failing frame does not stop the loop.
            if (!destroyed && !paused)
            {
                Display.getDisplay(this).callSerially(this);
            }
            else
            {
                // Synchronized to pair with the runScheduled check in startApp, so a resume cannot
                // be lost between the two.
                synchronized (this)
                {
                    runScheduled = false;
                }
            }
        }
        // A non-forced destroy, such as destroyApp(false) from requestUrl, finishes its teardown
        // here on the display thread; the unconditional path has already sent event 3 in
        // destroyApp.
        if (destroyed && !forced)
        {
            Platform.release();
            Platform.dispose();
            onLifecycle(3);
            notifyDestroyed();
        }
    }

    // MIDP lifecycle callback for stopping the game.
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        Platform.release();
        Platform.dispose();
        forced = unconditional;
        destroyed = true;
        if (unconditional)
        {
            onLifecycle(3);
            try
            {
                if (worker != null)
                {
                    worker.join();
                    worker = null;
                }
            }
            catch (Exception exception)
            {
            }
        }
    }

    // MIDP lifecycle callback for suspending the game.
    public void pauseApp()
    {
        // The guard makes a repeated pauseApp a no-op, so event 0 is sent only once per pause.
        if (!paused)
        {
            Platform.pause();
            Platform.release();
            onLifecycle(0);
            Platform.setState(0);
            paused = true;
        }
    }

    // MIDP lifecycle callback for starting or resuming the game.
    public void startApp() throws MIDletStateChangeException
    {
        if (started && paused)
        {
            // Restarting the clock keeps the time spent paused out of the next measured frame.
            lastTime = System.currentTimeMillis();
            resumeRequested = true;
            synchronized (this)
            {
                if (paused && !runScheduled)
                {
                    runScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        }
        else if (!started)
        {
            Platform.setActive(true);
            synchronized (this)
            {
                if (!runScheduled)
                {
                    runScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    // Paints the current frame.
    public abstract void paintFrame(Graphics g);

    // Updates game state before the next frame is rendered.
    public abstract void onTick(int deltaTime);

    public abstract void onKeyEvent(int keyCode, int action);

    // Handles application lifecycle changes.
    public abstract void onLifecycle(int event);

    // Creates the default menu object.
    public Menu createMenu()
    {
        return new Menu();
    }

    // Resets the rolling frame timing state.
    public final void resetTiming()
    {
        // Seeds every slot with 40 ms, so the sum 320 is 8 × 40 and the first average is 40.
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 0x08; i++)
        {
            frameTimes[i] = 0x28;
        }
        frameTimeSum = 0x140;
    }

    // Returns the average length of the most recent frames.
    public final int averageFrameTime()
    {
        long now;
        // Example: with a sum of 320 and a slot of 40, a 900 ms frame gives 320 − 40 + 500 = 780,
        // so the average is 97, while the slot stores 900 and lastFrameTime reports 900.
        int elapsed = (int) ((now = System.currentTimeMillis()) - lastTime);
        lastTime = now;
        frameTimeSum -= Math.min(frameTimes[sampleIndex], 0x1f4);
        frameTimeSum += Math.min(elapsed, 0x1f4);
        frameTimes[sampleIndex] = elapsed;
        sampleIndex = sampleIndex + 1 & 7;
        // Shifting right by 3 divides by the eight slots.
        return frameTimeSum >> 3;
    }

    // Returns the duration of the latest frame.
    public final int lastFrameTime()
    {
        int index;
        // Steps back to the slot just written, wrapping from 0 to 7.
        if ((index = sampleIndex - 1) < 0)
        {
            index = 7;
        }
        return frameTimes[index];
    }

    // Assigns the current displayable.
    public static void setDisplay(Displayable screen)
    {
        Display.getDisplay(instance).setCurrent(screen);
    }

    // Opens a platform URL and closes the game session.
    public static boolean requestUrl(String url)
    {
        boolean result = true;
        try
        {
            // Any exception, whether from platformRequest or destroyApp, makes the result false.
            instance.platformRequest(url);
            instance.destroyApp(false);
        }
        catch (Exception exception)
        {
            result = false;
        }
        return result;
    }

    // Skips the next frame timing notification.
    public static void skipNextTiming()
    {
        skipTiming = true;
    }
}
