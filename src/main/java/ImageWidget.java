/*
 * Shows one sprite, or one frame of it, at a position and keeps the shared Resources image cache
 * in step with what it shows. A code packs sprite, frame and variant; setCell and setItem decode
 * it through Resources and, when anything changed, hand back the old image with release() before
 * taking the new one, then size bounds from the sprite or frame. The state byte decides ownership:
 * -1 means the image came from Resources.getImage, 0 means hidden so paint draws nothing, and
 * other values are returned with releaseImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends ControlSprite
{
    /**
     * Sprite index into Resources, -1 when nothing is shown; with frame, state and variant it is
     * what setCell compares to decide whether to reload.
     */
    public short imageIndex = -1;
    /**
     * Frame within the sprite, or -1 to draw the whole image; its default 0 before the first
     * setCell makes a -1 code still count as a change.
     */
    public short frame;
    public Image image;
    public byte state = -1;
    public byte variant = 0;

    public ImageWidget(int x, int y, int code)
    {
        super(new Rect(x, y, 0, 0));
        kind = 3;
        // For code -1 the frame goes from its default 0 to -1, so setCell still resets the size to
        // 0 by 0.
        setCell(x, y, code, (byte) -1);
    }

    public ImageWidget(int x, int y, int code, byte state)
    {
        super(new Rect(x, y, 0, 0));
        kind = 3;
        setCell(x, y, code, state);
    }

    public ImageWidget(int x, int y, Image image, byte state)
    {
        // The rectangle takes the given image's full size; frame -1 makes paint draw it whole, and
        // the state is stored without loading anything.
        super(new Rect(x, y, image.getWidth(), image.getHeight()));
        imageIndex = -1;
        frame = -1;
        variant = 0;
        this.image = image;
        this.state = state;
        layer = 0;
        kind = 3;
    }

    /**
     * Moves the widget and switches it to the sprite, frame and variant packed in code (-1 for
     * none) at the given state, returning true when position or content changed.
     */
    public final boolean setCell(int x, int y, int code, byte state)
    {
        boolean repaint = false;
        short newImageIndex;
        short newFrame;
        byte newVariant;
        if (code == -1)
        {
            newImageIndex = -1;
            newFrame = -1;
            newVariant = 0;
        }
        else
        {
            newImageIndex = (short) Resources.spriteOf(code);
            newFrame = (short) Resources.getFrameIndex(code);
            if ((newVariant = (byte) Resources.variantOf(code)) > 0)
            {
                // A positive variant swaps the sprite index for its entry in
                // Resources.variantTable; the frame index is kept.
                newImageIndex = (short) Resources.variantTable[newImageIndex][newVariant];
            }
        }
        if (bounds.x != x || bounds.y != y)
        {
            bounds.x = x;
            bounds.y = y;
            repaint = true;
        }
        if (newImageIndex != imageIndex || newFrame != frame || this.state != state || variant != newVariant)
        {
            repaint = true;
            // Must run before imageIndex and state are overwritten, so the old pair is what gets
            // released.
            release();
            // Size depends only on sprite and frame, so a change of state alone keeps the current
            // bounds.
            if (newImageIndex != imageIndex || newFrame != frame)
            {
                imageIndex = newImageIndex;
                frame = newFrame;
                if (frame == -1)
                {
                    // With no frame the whole sprite's size is used, and no sprite at all gives an
                    // empty 0 by 0 rectangle.
                    bounds.width = imageIndex != -1 ? Resources.getWidth(imageIndex) : 0;
                    bounds.height = imageIndex != -1 ? Resources.getHeight(imageIndex) : 0;
                }
                else
                {
                    bounds.width = Resources.getWidth(imageIndex, frame);
                    bounds.height = Resources.getHeight(imageIndex, frame);
                }
            }
            image = Resources.loadImage(imageIndex, state);
            this.state = state;
            variant = newVariant;
        }
        if (repaint)
        {
            // Any change discards the layout flag and cache so they are not reused for the new
            // content.
            layoutValid = false;
            cache = null;
        }
        return repaint;
    }

    /**
     * Switches only the loading state of the current sprite: the old state's image is returned,
     * state 0 leaves image null so paint skips the widget, and other states reload it.
     */
    private void setState(byte state)
    {
        if (this.state == state)
        {
            return;
        }
        if (this.state != 0 && image != null)
        {
            Resources.releaseImage(imageIndex, this.state);
        }
        this.state = state;
        image = null;
        if (state != 0)
        {
            image = Resources.loadImage(imageIndex, state);
        }
        dirty = true;
        invalidate((byte) 50);
    }

    @Override
    public final void handleKey(byte keyCode)
    {
        dirty = true;
    }

    private void init(int newImageIndex, int newFrame, int newVariant, boolean animated)
    {
        // The variant remap applies only to indices below 156, unlike setCell, which applies it
        // whenever the variant is positive.
        if (newVariant > 0 && newImageIndex < 156)
        {
            newImageIndex = Resources.variantTable[newImageIndex][newVariant];
        }
        if (imageIndex == newImageIndex && frame == newFrame && variant == newVariant)
        {
            return;
        }
        release();
        // Copies the bounds before resizing so animateFrom can start from where the widget was.
        Rect oldBounds = new Rect(bounds);
        imageIndex = (short) newImageIndex;
        frame = (short) newFrame;
        variant = (byte) newVariant;
        // State -1 takes the image from Resources.getImage, so release() will not hand it back as a
        // state-loaded image.
        state = -1;
        image = Resources.getImage(imageIndex);
        dirty = true;
        invalidate((byte) 50);
        if (frame >= 0)
        {
            bounds.setSize(Resources.getWidth(imageIndex, frame), Resources.getHeight(imageIndex, frame));
        }
        else
        {
            bounds.setSize(Resources.getWidth(imageIndex), Resources.getHeight(imageIndex));
        }
        if (animated)
        {
            bounds.animateFrom(oldBounds, false);
        }
    }

    public final void setItem(int encodedItem, boolean animated)
    {
        // Same decoding as setCell, but keeps the position, takes the image without a state and
        // can animate the size change.
        init(Resources.spriteOf(encodedItem), Resources.getFrameIndex(encodedItem), Resources.variantOf(encodedItem), animated);
    }

    @Override
    public final void paint(Graphics g)
    {
        if (state == 0)
        {
            return;
        }
        // An empty clip means nothing would show, so drawing is skipped.
        if (g.getClipWidth() == 0 || g.getClipHeight() == 0)
        {
            return;
        }
        try
        {
            // Falls back to the sprite's shared image when none is held, for example after
            // release().
            Image img = image != null ? image : Resources.getImage(imageIndex);
            if (frame == -1 || imageIndex < 0)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so bounds.x and bounds.y give the
                // top-left corner.
                g.drawImage(img, bounds.x, bounds.y, 20);
            }
            else
            {
                // Draws only the frame's region taken from Resources.frames.
                SpriteRenderer.draw(g, img, Resources.frames[imageIndex][frame], bounds.x, bounds.y);
            }
        }
        catch (Exception e)
        {
            // drawing errors are ignored
        }
    }

    private void release()
    {
        // Only states other than 0 and -1 are given back to Resources; the reference is dropped in
        // every case.
        if (state != 0 && state != -1)
        {
            Resources.releaseImage(imageIndex, state);
        }
        image = null;
    }

    @Override
    public final void dispose()
    {
        release();
    }
}
