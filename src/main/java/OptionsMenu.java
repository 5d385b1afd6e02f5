/*
 * Shows a menu of up to three entries configured through application properties, one entry at a
 * time as an image with its text in a slider below. loadProperties, reached through isAvailable,
 * decides which entries exist and must run before construction, because build and setState index
 * availableIndexes. Changing the selection takes two steps: the arrow key sets busy and binds key
 * 83, and the key 83 event swaps the image and rebuilds the layout. Keys 91 and 90 move the slider
 * back and forth inside hitArea, and ResourcePool handles carrying those codes are started and
 * released around that movement.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionsMenu extends ControlSprite {

    /**
     * Entry indexes 0..2 that passed loadProperties, in order; selection indexes this array.
     */
    public static int[] availableIndexes;
    public static int availableCount;
    public int margin;
    public int topGap;
    public int smallGap;

    /**
     * Property value of each entry, by entry index; null for entries that were not available.
     */
    private static String[] labels;
    /**
     * Property value of the entry chosen with key 65; key 66 clears it.
     */
    public static String selectedLabel;
    /**
     * In state 0 the menu shows the icon and arrows; in state 1 it shows the pointer and a framed
     * slider.
     */
    public int state;
    public int selection;
    public ButtonSprite slider;
    public Rect sliderStart;
    public Rect hitArea;
    public byte sliderFont = 18;
    public byte hintFont = 20;
    public static boolean loaded;
    public ImageWidget[] arrows;
    public ImageWidget pointer;
    public ImageWidget icon;
    /**
     * One-shot ResourcePool handle allocated with code 91, or -1 when none is held.
     */
    public int playHandle = -1;
    /**
     * Repeating ResourcePool handle allocated with code 90, or -1 when none is held.
     */
    public int loopHandle = -1;
    /**
     * Direction of slider movement: false moves it up, true moves it down.
     */
    public boolean reversed;
    /**
     * Row 0 holds slider text ids per entry; row 1 holds entry images in slots 0-2 and shared
     * images from index 3 on.
     */
    public static int[][] optionIds = {{328, 329, 330}, {10, 11, 12, 65536, 3, 33554435, 65541, 131077}};


    /**
     * Text ids whose strings serve as property names; loadProperties reads only the first three.
     */
    public static int[] propertyKeys = {370, 371, 372, 373, 374, 375, 376, 377};
    private byte[] leftHint;
    private byte[] rightHint;
    private static boolean available;
    /**
     * Image id loaded for the shown entry, kept so it can be unloaded after selection has already
     * moved on.
     */
    public int savedId;
    /**
     * True from a selection change until the key 83 event rebuilds the layout; during that time
     * selection keys are ignored and the bar shows the busy text.
     */
    public boolean busy;
    /**
     * Set by key 66 in state 0; after that, paint only blanks the menu.
     */
    public boolean finished;

    public OptionsMenu(Rect boundary)
    {
        super(boundary);
        // Spacings scale with height; for example, 600 pixels gives 6, 10 and 30.
        margin = boundary.height / 100;
        topGap = boundary.height / 60;
        smallGap = boundary.height / 20;

        build();

        selection = 0;
        setState(0);
        bindKeys();
    }

    private void build()
    {
        // Loads the shown entry's image and every shared image from index 3 on, and dispose
        // unloads the same set. The arrow and pointer ids come from that shared range.
        Resources.load(optionIds[1][availableIndexes[selection]]);
        for(int i = 3; i < optionIds[1].length; ++i)
            Resources.load(optionIds[1][i]);
        arrows = new ImageWidget[2];
        arrows[0] = new ImageWidget(0, 0, 65541, (byte)-1);
        arrows[1] = new ImageWidget(0, 0, 131077, (byte)-1);
        pointer = new ImageWidget(0, 0, 65536, (byte)-1);
    }

    private void setState(int s)
    {
        state = s;
        int aw, ax, ay, iconWidth;

        icon = null;
        switch(state) {

        case 0:

            savedId = optionIds[1][availableIndexes[selection]];
            Resources.load(savedId);
            icon = new ImageWidget(0, 0, Resources.getImage(savedId), (byte)-1);
            iconWidth = icon.bounds.width;

            // The slider sits under the icon, as wide as the icon and two hint-font lines tall;
            // hitArea runs from its top down to the hint bar.
            ax = (bounds.width - iconWidth) / 2;
            ay = topGap + icon.bounds.height + margin;
            aw = iconWidth;
            int hitHeight = bounds.height - TextPainter.fontHeight(hintFont) - ay;
            sliderStart = new Rect(ax, ay, aw, 2 * TextPainter.fontHeight(hintFont));
            int hitX = ax;
            int hitY = ay;

            int textId = optionIds[0][availableIndexes[selection]];
            slider = new ButtonSprite(ax, ay, aw, sliderStart.height, textId, sliderFont, (byte) 1);

            // Centres the icon at topGap and places the arrows just outside its left and right
            // edges, centred on the icon's height.
            ax = bounds.width;
            ax -= icon.bounds.width;
            ax /= 2;
            ay = icon.bounds.height;
            ay -= arrows[0].bounds.height;
            ay /= 2;
            ay += topGap;
            arrows[0].bounds.moveTo(ax - arrows[0].bounds.width, ay);
            arrows[1].bounds.moveTo(ax + icon.bounds.width, ay);
            icon.bounds.moveTo(ax, topGap);

            Rect barRect = new Rect(0, bounds.height - TextPainter.fontHeight(hintFont), bounds.width, TextPainter.fontHeight(hintFont));
            hitArea = new Rect(hitX, hitY, aw, hitHeight);

            // If the slider would overlap the hint bar, a one-shot code 91 handle is started, the
            // same step key 90 takes at the end of a pass; otherwise the slider is centred
            // vertically in hitArea.
            if(sliderStart.intersects(barRect)) {
                playHandle = ResourcePool.allocate(1024, 91, false);
                ResourcePool.start(playHandle);
            }
            else {
                ay = hitArea.height;
                ay -= slider.bounds.height;
                ay /= 2;
                slider.bounds.translate(0, ay);
            }

            leftHint = Resources.getText(324);
            rightHint = Resources.getText(323);

            break;

        case 1:

            pointer.bounds.moveTo((bounds.width - pointer.bounds.width) / 2, smallGap);

            // hitArea becomes a centred box three quarters of the width and one third of the
            // height.
            aw = bounds.width * 3 / 4;
            int h = bounds.height / 3;
            ax = bounds.width - aw;
            ax /= 2;
            ay = bounds.height - h;
            ay /= 2;
            hitArea = new Rect(ax, ay, aw, h);

            break;
        default:
        }
    }

    public static boolean isAvailable()
    {
        // Properties are read only once; later calls return the cached result.
        if(!loaded) {
            availableCount = 0;
            loadProperties();
            if(null != availableIndexes)
                availableCount = availableIndexes.length;
            OptionsMenu.available = (0 < OptionsMenu.availableCount);
            return OptionsMenu.available;
        }
        return OptionsMenu.available;
    }


    private void bindKeys()
    {
        bindKey((byte)65);
        bindKey((byte)66);
        bindKey((byte)14);
        bindKey((byte)15);
        bindKey((byte)91);
        bindKey((byte)90);
    }

    private void unbindKeys()
    {
        unbindKey((byte)65);
        unbindKey((byte)66);
        unbindKey((byte)14);
        unbindKey((byte)15);
        unbindKey((byte)91);
        unbindKey((byte)90);
    }

    private static void loadProperties()
    {
        availableCount = 0;
        loaded = false;
        labels = new String[3];
        int[] avail = new int[3];
        int count = 0;
        // An entry is available when its image id is positive and the property named by the text
        // of propertyKeys[i] is set and non-empty. Indexes are packed in order, so if only entries
        // 0 and 2 are set the result is {0, 2} with availableCount 2.
        for(int i = 0; i < 3; ++i) {
            String value = CMIDlet.instance.getAppProperty(
                                Glyphs.bytesToString(Resources.getText(propertyKeys[i])));
            if((0 < optionIds[1][i]) && (null != value) && (0 != value.compareTo(""))) {
                labels[i] = value;
                avail[count++] = i;
            }
        }
        availableIndexes = new int[count];
        System.arraycopy(avail, 0, availableIndexes, 0, count);
        availableCount = count;

        loaded = true;

    }

    private String currentLabel()
    {
        return labels[availableIndexes[selection]];
    }

    public static void drawGradient(Graphics g, Rect bounds, int color1, int color2)
    {
        // Fills 3-pixel bands from the top and bottom at once with the same colour, so the
        // background shades from color1 at both edges toward color2 in the middle. The +3 makes
        // the two sweeps overlap: with a height of 30, the top bands cover 0..17 and the bottom
        // bands cover 12..29.
        int half = bounds.height / 2 + 3;
        final int a_diff = (color2 >> 24) - (color1 >> 24);
        final int r_diff = ((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF);
        final int gg_diff = ((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF);
        final int b_diff = (color2 & 0xFF) - (color1 & 0xFF);
        int a, r, gg, b;
        int y1 = 0;
        int y2 = bounds.height - 3;
        while(y1 < half) {
            a = (color1 >> 24) + (a_diff * y1 / half);
            r = ((color1 >> 16) & 0xFF) + (r_diff * y1 / half);
            gg = ((color1 >> 8) & 0xFF) + (gg_diff * y1 / half);
            b = (color1 & 0xFF) + (b_diff * y1 / half);
            g.setColor((a << 24) | (r << 16) | (gg << 8) | b);
            g.fillRect(bounds.x, bounds.y + y1, bounds.width, 3);
            g.fillRect(bounds.x, bounds.y + y2, bounds.width, 3);
            y1 += 3;
            y2 -= 3;
        }
    }

    public final void dispose()
    {
        unbindKeys();
        releaseSounds();
        arrows = null;
        icon = null;
        pointer = null;
        // Unloads the same image set that build loaded.
        Resources.unload(optionIds[1][availableIndexes[selection]]);
        for(int i = 3; i < optionIds[1].length; ++i)
            Resources.unload(optionIds[1][i]);

    }

    private void releaseSounds()
    {
        // Releasing marks each handle -1, so later checks allocate a new one instead of reusing a
        // stale one.
        if(playHandle >= 0) {
            ResourcePool.release(playHandle);
            playHandle = -1;
        }
        if(loopHandle >= 0) {
            ResourcePool.release(loopHandle);
            loopHandle = -1;
        }
    }

    public final void paint(Graphics g)
    {
        if(finished) {
            g.setColor(0);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            return;
        }
        drawGradient(g, bounds, 0x6D2403, 0xCB4400);

        int i, ax;
        switch(state) {

        case 0:

            // Arrows appear only when there is another entry to switch to.
            if(availableCount > 1) {
                arrows[0].paint(g);
                arrows[1].paint(g);
            }

            icon.paint(g);

            break;

        case 1:

            pointer.paint(g);

            Rect boundary = new Rect(slider.bounds);
            // Each pass grows the rectangle one pixel on every side and fills it white; the dark
            // fill afterwards leaves a white frame margin pixels thick.
            for(i = 0; i < margin; ++i) {
                boundary.grow(2, 2);
                boundary.translate(-1, -1);
                g.setColor(0xFFFFFF);
                g.fillRect(boundary.x, boundary.y, boundary.width, boundary.height);
            }

            g.setColor(0x6D2403);
            g.fillRect(slider.bounds.x, slider.bounds.y, slider.bounds.width, slider.bounds.height);

            break;
        default:
        }

        // save clip
        Rect saved = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        // Clips the slider to hitArea so only the part inside it shows while it scrolls.
        g.setClip(hitArea.x, hitArea.y, hitArea.width, hitArea.height);
        slider.paint(g);
        g.setClip(saved.x, saved.y, saved.width, saved.height);

        Rect barRect = new Rect(0, bounds.height - TextPainter.fontHeight(hintFont), bounds.width, TextPainter.fontHeight(hintFont));
        g.setColor(0);
        g.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
        // While busy, the bar shows centred busy text instead of the left and right hints.
        if (busy) {
            byte[] busyText = Resources.getText(320);
            ax = (bounds.width - TextPainter.stringWidth(busyText, hintFont)) / 2;
            TextPainter.drawText(busyText, ax, barRect.y, g, hintFont);
        }
        else {
            if(null != leftHint)
                TextPainter.drawText(leftHint, 0, barRect.y, g, hintFont);
            if(null != rightHint) {
                ax = bounds.width - TextPainter.stringWidth(rightHint, hintFont);
                TextPainter.drawText(rightHint, ax, barRect.y, g, hintFont);
            }
        }

    }

    public final void handleKey(byte key)
    {
        // Keys 14 and 15 step the selection backward and forward with wrap-around, only in state 0
        // and only with more than one entry. The new image is not loaded here: the handles are
        // released, events 91 and 90 are unlocked, and key 83 is bound so its handler rebuilds the
        // layout.
        if(14 == key) {
            if(busy)
                return;
            if(availableCount <= 1 || state != 0)
                return;
            --selection;
            if(selection < 0)
                selection = availableCount - 1;
            bindKey((byte)83);
            busy = true;
            releaseSounds();
            EventBus.unlock(91);
            EventBus.unlock(90);
            invalidate(super.layer);
        }
        else if(15 == key) {
            if(busy)
                return;
            if(availableCount <= 1 || state != 0)
                return;
            ++selection;
            if(selection >= availableCount)
                selection = 0;
            bindKey((byte)83);
            busy = true;
            releaseSounds();
            EventBus.unlock(91);
            EventBus.unlock(90);
            invalidate(super.layer);
        }
        else if(65 == key) {
            // In state 0, select stores the entry's property value and marks event 85.
            switch(state) {
            case 0:
                selectedLabel = currentLabel();
                EventBus.markUsed(85);
                break;
            default:
            }
            invalidate(super.layer);
        }
        else if(66 == key) {
            // Back clears the choice. In state 0 it sets finished and binds 83, whose handler then
            // marks event 86; in state 1 it returns to state 0.
            selectedLabel = null;
            switch(state) {
            case 0:
                finished = true;
                bindKey((byte)83);
                break;
            case 1:
                setState(0);
                break;
            default:
            }
            invalidate(super.layer);
        }
        else if(91 == key) {
            // Drops the one-shot handle, starts a repeating code 90 handle if none is running, and
            // reverses the slider direction.
            ResourcePool.release(playHandle);
            playHandle = -1;
            if(loopHandle < 0) {
                loopHandle = ResourcePool.allocate(128, 90, true);
                ResourcePool.start(loopHandle);
            }
            reversed = !reversed;
            invalidate(super.layer);
        }
        else if(90 == key) {
            // Movement stops once the slider top is a full hint-font line above hitArea going up,
            // or at or below hitArea's top going down. A new one-shot code 91 handle then replaces
            // the repeating one; otherwise each key 90 moves the slider one pixel.
            if((false == reversed && hitArea.y - slider.bounds.y >= TextPainter.fontHeight(hintFont)) || (true == reversed && hitArea.y - slider.bounds.y <= 0) ) {
                if(playHandle < 0) {
                    playHandle = ResourcePool.allocate(1024, 91, false);
                    ResourcePool.start(playHandle);
                    ResourcePool.release(loopHandle);
                    loopHandle = -1;
                }
                return;
            }
            if(true == reversed)
                slider.bounds.translate(0, 1);
            else if(false == reversed)
                slider.bounds.translate(0, -1);
            invalidate(super.layer);
        }
        else if(83 == key) {
            // Key 83 is bound for a single event only. savedId must be unloaded before
            // setState(0), because setState overwrites it with the new selection's image.
            unbindKey(key);
            if(finished) {
                EventBus.markUsed(86);
            }
            else if(busy) {
                Resources.unload(savedId);
                setState(0);
                busy = false;
            }
            invalidate(super.layer);
        }

    }

}
