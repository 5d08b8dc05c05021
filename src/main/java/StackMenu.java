import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Base class for a screen-stack menu.
public abstract class StackMenu extends GameScreen2
{
    // Screen counts for the first and second layers,
    // and the number of cached images.
    public final int splitIndex;
    public final int extraCount;
    public final int imageCount;

    // Thresholds and the values released when each is reached.
    public final int[] thresholds;
    public final int[] thresholdValues;

    public boolean entered;
    private int tickTotal, tickDone;
    public int progress;
    public int idleTime;
    public boolean running;
    public boolean popped;
    public boolean backPending;
    public Menu[] items;
    private final int[] stack = new int[0x0a];
    public int depth;
    public static int[] inputState;
    public Menu parent;
    public int parentLevel;
    public static int screenWidth, screenHeight;
    public static int[] soundIds;
    private boolean reloadImages;
    public int topLayer,bottomLayer;
    public boolean layersDirty;
    private int lastTopLayer,lastBottomLayer;
    public boolean hasItem;
    private int timer,effectParam;

    public StackMenu(int splitIndex, int extraCount, int imageCount,
            int[] thresholds, int[] thresholdValues, int inputSize)
    {
        this.splitIndex = splitIndex;
        this.extraCount = extraCount;
        this.imageCount = imageCount;
        this.thresholds = thresholds;
        this.thresholdValues = thresholdValues;
        lastTopLayer = lastBottomLayer = -1;
        inputState = new int[inputSize == 0 ? 2 : inputSize];
    }

    // Allocates the shared resources.
    public final void enter()
    {
        // Repeated calls are no-ops, so shared resources are allocated only on the first entry.
        if (entered){return;}
        entered = true;
        if (GameRenderer.images == null)
        {
            GameRenderer.init(imageCount);
        }
        if (items == null)
        {
            // Screens below splitIndex belong to the first layer and the next extraCount to the
            // second, so one slot is needed per screen of both layers.
            items = new Menu[splitIndex + extraCount];
        }
        Platform.defineCommand(0x1b, 0x18, Platform.loadImage(0x10036), 0);
    }

    public final void onShow()
    {
        super.onShow();
        markDirty();
        // An empty stack is seeded with screen 0, so currentScreen is valid before refresh runs.
        if (depth == 0)
        {
            depth = 1;
            stack[0] = 0;
            popped = false;
        }
        refresh();
    }

    public final void onHide()
    {
        super.onHide();
        markDirty();
        idleTime = 0;
        refresh();
    }

    // Current top of the navigation stack.
    public final int currentScreen()
    {
        // Precondition: depth is at least 1, otherwise this reads index -1 and throws.
        return stack[depth - 1];
    }

    // Replaces the top of the navigation stack.
    public final void replaceTop(int screen)
    {
        int old = stack[depth - 1];
        stack[depth - 1] = screen;
        onTransition(old, screen);
    }

    // Pushes a new screen onto the navigation stack.
    public final void push(int screen)
    {
        // The stack holds ten entries, and an eleventh push throws ArrayIndexOutOfBoundsException;
        // depth must already be at least 1 so that stack[depth - 2] exists.
        stack[depth++] = screen;
        onTransition(stack[depth - 2], screen);
    }

    // Pops the current screen and returns to the previous one.
    public final void pop()
    {
        // Popping the last screen empties the stack and hands control back to the primary layer
        // instead of making a transition.
        if (depth == 1)
        {
            depth = 0;
            requestPrimary();
            return;
        }
        popped = true;
        depth--;
        onTransition(stack[depth], stack[depth - 1]);
    }

    // Pops back to the specified screen, if it is in the stack.
    public final void popTo(int screen)
    {
        int old = stack[depth - 1];
        // Each probe drops one level, so if the screen is never found depth ends at 0 and no
        // transition is reported.
        while (--depth > 0)
        {
            if (stack[depth - 1] == screen)
            {
                popped = true;
                onTransition(old, stack[depth - 1]);
                return;
            }
        }
    }

    // Checks whether the specified screen is in the stack.
    public final boolean contains(int screen)
    {
        // Starts below the top, so the current screen itself does not count as contained.
        for (int i = depth - 2; i >= 0; i--)
        {
            if (stack[i] == screen)
            {
                return true;
            }
        }
        return false;
    }

    // Applies the side effects of a screen transition.
    public final void onTransition(int from, int to)
    {
        running = false;
        // Crossing from the second layer back to the first goes to the primary request, or to the
        // secondary one once if armSecondaryReturn armed backPending.
        if (from >= splitIndex && to < splitIndex && to >= 0)
        {
            if (backPending)
            {
                backPending = false;
                requestSecondary();
                return;
            }
            requestPrimary();
            return;
        }
        // Crossing from the first layer into the second always takes the secondary request, and
        // neither crossing refreshes here.
        if (from >= 0 && from < splitIndex && to >= splitIndex)
        {
            requestSecondary();
            return;
        }
        refresh();
    }

    // Uses the public subclass hooks to setup the visited screen.
    private synchronized void refresh()
    {
        int screen;
        // An empty stack, negative screens and indices past the item table are placeholders that
        // never run hooks.
        if (depth == 0 || (screen = currentScreen()) < 0)
        {
            return;
        }
        if (screen >= items.length)
        {
            return;
        }
        running = true;
        progress = 0;
        // popped is consumed here, so onSelect sees it only for the first refresh after a pop.
        boolean wasPopped = popped;
        popped = false;
        effectParam = 0;
        onSelect(screen, wasPopped);
        redrawIf(false);
    }

    // Makes the next return from the second layer go through requestSecondary.
    public final void armSecondaryReturn()
    {
        backPending = true;
    }

    public final synchronized void handleKeyFirst(int kind, int param)
    {
        dispatchKey(kind, param);
    }

    public final void handleKeySecond(int kind, int param)
    {
        dispatchKey(kind, param);
    }

    // Kind 0 also starts the repeating effect timer; kind 2 is ignored.
    private synchronized void dispatchKey(int kind, int param)
    {
        idleTime = 0;
        // Kind 2 only resets the idle counter; it is the tick that advance delivers itself.
        if (kind == 2)
        {
            return;
        }
        effectParam = timer = 0;
        if (kind == 0)
        {
            // 0x1f4 is 500 ms until the first repeat, and later repeats come every 0x64 (100 ms)
            // from advance.
            timer = 0x1f4;
            effectParam = param;
        }
        if (running && depth > 0 && currentScreen() >= 0)
        {
            onInput(currentScreen(), kind, param);
        }
    }

    public final int advanceFirst(int amount)
    {
        return advance(amount, 2);
    }

    public final int advanceSecond(int amount)
    {
        return advance(amount, 4);
    }

    // Steps the current screen in 20 ms slices while the given state is active.
    private int advance(int amount, int kind)
    {
        idleTime += amount;
        // After more than 0xea60 ms (60 s) without effects or resets, the screen is reactivated
        // and the pending time is dropped.
        if (idleTime > 0xea60)
        {
            idleTime = 0;
            setActive(true);
            return 0;
        }
        // At most six 20 ms slices run per call (budget 5 down to 0); any further backlog is
        // dropped so a long stall cannot replay a burst of steps.
        int budget = 5;
        tickTotal += amount;
        // Kind 2 steps only while state is 2 and kind 4 only while state is 4, so each layer
        // advances only while it is showing.
        while (tickDone < tickTotal && state == kind && running && depth > 0)
        {
            if (budget-- < 0)
            {
                tickDone = tickTotal;
                break;
            }
            tickDone += 20;
            progress += 20;
            if (effectParam != 0)
            {
                timer -= 20;
                if (timer <= 0)
                {
                    onInput(currentScreen(), 2, effectParam);
                    timer = 0x64;
                }
            }
            onProgress(currentScreen(), 20);
        }
        return 0;
    }

    // Draws the current screen on the first layer.
    public final synchronized void paintFirst(Graphics gfx)
    {
        if (depth == 0)
        {
            return;
        }
        int screen = currentScreen();
        if (state == 2 && screen >= 0 && screen < splitIndex && running)
        {
            paintItem(gfx);
        }
    }

    // Draws the current screen on the second layer.
    public final synchronized void paintSecond(Graphics gfx)
    {
        if (depth == 0)
        {
            return;
        }
        int screen = currentScreen();
        if (state == 4 && screen >= splitIndex && screen < splitIndex + extraCount && running)
        {
            paintItem(gfx);
        }
    }

    private void updateScreenSize()
    {
        if (Platform.getWidth() == screenWidth && Platform.getHeight() == screenHeight)
        {
            return;
        }
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
        onScreenSize();
    }

    private void paintItem(Graphics gfx)
    {
        updateScreenSize();
        GameRenderer.begin(gfx, screenWidth, screenHeight);
        updateLayers();
        drawScreen(currentScreen());
        // The graphics is cleared so that nothing draws through it outside paintItem.
        GameRenderer.graphics = null;
    }

    public final boolean needsRepaint()
    {
        // A repaint is skipped only when the stack is non-empty, the slot holds no item, none was
        // shown before, and both layer ids are unchanged.
        if (depth != 0 && items[currentScreen()] == null && !hasItem && topLayer == lastTopLayer && bottomLayer == lastBottomLayer)
        {
            return false;
        }
        return true;
    }

    private final void redrawIf(boolean force)
    {
        if (force || needsRepaint())
        {
            Platform.repaint();
        }
    }

    public final void markDirty()
    {
        hasItem = true;
        layersDirty = true;
    }

    private final void updateLayers()
    {
        if (!layersDirty)
        {
            return;
        }
        layersDirty = false;
        // The dirty flag is consumed before this check, so a skipped repaint is not retried until
        // markDirty is called again.
        if (!needsRepaint())
        {
            return;
        }
        Platform.repaint();
        Menu item;
        if ((item = items[currentScreen()]) != null)
        {
            startItem();
        }
        if (topLayer >= 0)
        {
            Platform.addCommand(topLayer, 0);
        }
        if (bottomLayer >= 0)
        {
            Platform.addCommand(bottomLayer, 0);
        }
        hasItem = item != null;
        // Stores the layers just applied so that needsRepaint can detect a later change.
        lastTopLayer = topLayer;
        lastBottomLayer = bottomLayer;
    }

    // Initializes the current screen item.
    public final void startItem()
    {
        Menu item;
        if ((item = items[currentScreen()]) != null)
        {
            item.activate();
        }
    }

    public final void setActive(boolean active)
    {
        super.setActive(active);
        if (!active)
        {
            Platform.repaint();
        }
        idleTime = 0;
        if (state == 4)
        {
            markDirty();
            onActivate(active);
        }
    }

    public void reset()
    {
        depth = 0;
    }

    // Saves navigation state and transition progress.
    public final void saveState(DataOutputStream out) throws IOException
    {
        out.writeInt(depth);
        // Always ten stack entries plus depth, eleven ints in all, followed by the two tick
        // counters.
        for (int i = 0; i < 0xa; i++)
        {
            out.writeInt(stack[i]);
        }
        out.writeInt(tickTotal);
        out.writeInt(tickDone);
    }

    // Restores navigation state and transition progress.
    public final void loadState(DataInputStream in, boolean restoreStack) throws IOException
    {
        if (restoreStack)
        {
            depth = in.readInt();
            for (int i = 0; i < 0xa; i++)
            {
                stack[i] = in.readInt();
            }
        }
        else
        {
            // Skips the same eleven ints (depth and ten entries) so that the tick counters still
            // line up.
            for (int i = 0; i < 0xb; i++)
            {
                in.readInt();
            }
        }
        tickTotal = in.readInt();
        tickDone = in.readInt();
        idleTime = 0;
    }

    public final int getFirstLoadStepCount()
    {
        // Two fixed steps (0 and 1) come before the subclass ones.
        return 2 + getOwnLoadStepCount(true);
    }

    // Step 0 prepares resources, step 1 loads an image, later steps go to the subclass.
    public final void runFirstLoadStep(int step)
    {
        if (step == 0)
        {
            enter();
            screenWidth = -1;
            updateScreenSize();
            if (GameRenderer.imageIds == null)
            {
                GameRenderer.imageIds = loadInts(0x30183);
                return;
            }
        }
        else
        {
            // After subtracting one, step 1 maps to image 0 and later steps are passed to the
            // subclass from 0.
            if (--step < 1)
            {
                GameRenderer.loadImage(step);
                return;
            }
            dispatchLoadStep(true, step - 1);
        }
    }

    private void dispatchLoadStep(boolean firstPhase, int step)
    {
        onLoadStep(firstPhase, step);
    }

    public final int getSecondLoadStepCount()
    {
        // While image 1 is loaded and reloadImages is unset, only subclass slots are offered;
        // otherwise the flag latches and 0x66 image slots (images 1 to 0x66) are placed in front.
        if (GameRenderer.images[1] != null && !reloadImages)
        {
            return getOwnLoadStepCount(false);
        }
        reloadImages = true;
        return 0x66 + getOwnLoadStepCount(false);
    }

    public final void runSecondLoadStep(int step)
    {
        if (reloadImages)
        {
            // With the image slots in place, steps below 0x66 load image step + 1 and the rest
            // shift down to subclass steps.
            if (step < 0x66)
            {
                GameRenderer.loadImage(step + 1);
                return;
            }
            step -= 0x66;
        }
        dispatchLoadStep(false, step);
    }

    // Drops every cached image except the first one.
    public void clearCache()
    {
        if (GameRenderer.images != null)
        {
            // Index 0 stays cached, and indices from imageCount onward are left untouched.
            for (int i = 1; i < imageCount; i++)
            {
                GameRenderer.images[i] = null;
            }
        }
    }

    public final void setParent(Menu parent, int parentLevel)
    {
        this.parent = parent;
        this.parentLevel = parentLevel;
    }

    // Returns the next value once its threshold is reached, otherwise -1.
    public final int pollValue(int amount)
    {
        if (thresholds != null)
        {
            // inputState[0] counts the thresholds already released, so each value is returned
            // once, in order.
            if (inputState[0] < thresholds.length && amount >= thresholds[inputState[0]])
            {
                int value = thresholdValues[inputState[0]++];
                saveSettings();
                return value;
            }
            return -1;
        }
        return -1;
    }

    // Returns and clears the lowest pending flag, or -1.
    public final int pollFlag()
    {
        // Only flags 0 to 2 are polled; the low bits are pending and the bits above 8 record that
        // a flag was ever set.
        for (int i = 0; i <= 2; i++)
        {
            int bit = 1 << i;
            if ((inputState[1] & bit) != 0)
            {
                inputState[1] &= ~bit;
                saveSettings();
                return i;
            }
        }
        return -1;
    }

    // Marks a flag as pending; the bit shifted by 8 records that it was ever set.
    public final void queueFlag(int flag, boolean once)
    {
        if (DCNavy.player == null || !isPlaying())
        {
            return;
        }
        int bit = 1 << flag;
        // With once set, a flag that was ever raised is not raised again, even after pollFlag has
        // cleared it.
        if (once && (inputState[1] & bit << 8) != 0)
        {
            return;
        }
        inputState[1] |= bit << 8;
        inputState[1] |= bit;
        saveSettings();
    }

    // Handles a selected screen after the stack changes.
    public abstract void onSelect(int screen, boolean wasPopped);

    // Reloads screen-dependent resources after a display size change.
    public abstract void onScreenSize();

    // Applies a visual effect to the requested screen.
    public abstract void onInput(int screen, int kind, int value);

    // Advances the requested screen by one time slice.
    public abstract void onProgress(int screen, int amount);

    // Draws the requested screen.
    public abstract void drawScreen(int screen);

    public abstract int getOwnLoadStepCount(boolean firstPhase);

    public abstract void onLoadStep(boolean firstPhase, int step);

    public abstract void onActivate(boolean active);

    public abstract void saveSettings();

    public static final int keyToDx(int key)
    {
        switch (key)
        {
            case 0x34:
                return -1;

            case 0x36:
                return 1;

            default:
                return 0;
        }
    }

    public static final int keyToDy(int key)
    {
        switch (key)
        {
            case 0x32:
                return -1;

            case 0x38:
                return 1;

            default:
                return 0;
        }
    }

    public static final void playSound(int index)
    {
        if (soundIds == null || index < 0 || index >= soundIds.length || soundIds[index] == -1)
        {
            return;
        }
        Platform.playSound(soundIds[index], 1);
    }

    public static final byte[] loadBytes(int id)
    {
        try
        {
            DataInputStream in;
            (in = Platform.openStream(id)).readShort();
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            in.close();
            return data;
        }
        catch (IOException ioException)
        {
            return null;
        }
    }

    public static final int[] loadInts(int id)
    {
        try
        {
            DataInputStream in;
            (in = Platform.openStream(id)).readShort();
            short length;
            // Values are read as big-endian ints, one per counted element.
            int[] values = new int[length = in.readShort()];
            for (int i = 0; i < length; i++)
            {
                values[i] = in.readInt();
            }
            in.close();
            return values;
        }
        catch (IOException ioException)
        {
            return null;
        }
    }
}
