import javax.microedition.lcdui.Graphics;

/**
 * The links page that stands in for OptionsMenu: one link, the value of the application property
 * named by text OptionsMenu.propertyKeys[3], shown only when that property is set. 65 opens the
 * link (event 85 with linkUrl set), 66 closes the page (event 86).
 */
public final class HintSprite extends ControlSprite {

    public static String linkUrl;
    private static String link;
    private static boolean loaded;
    // The font of the link and of the soft-key hints, as in OptionsMenu's hint bar.
    private byte font = 20;
    private byte[] text;
    private byte[] leftHint;
    private byte[] rightHint;

    public HintSprite(Rect boundary)
    {
        super(boundary);
        // link is set only by isShowing, so that must have run before the page is built for the
        // link text to appear.
        text = Glyphs.toBytes(link);
        leftHint = Resources.getText(324);
        rightHint = Resources.getText(323);
        bindKey((byte)65);
        bindKey((byte)66);
    }

    // The property is read once.
    public static boolean isShowing()
    {
        if(!loaded) {
            link = CMIDlet.instance.getAppProperty(
                                Glyphs.bytesToString(Resources.getText(OptionsMenu.propertyKeys[3])));
            loaded = true;
        }
        // Both an unset property and an empty value keep the page hidden.
        return (null != link) && (0 != link.compareTo(""));
    }

    public final void paint(Graphics g)
    {
        OptionsMenu.drawGradient(g, bounds, 0x6D2403, 0xCB4400);
        int h = TextPainter.fontHeight(font);
        TextPainter.drawText(text, (bounds.width - TextPainter.stringWidth(text, font)) / 2, (bounds.height - h) / 2, g, font);
        g.setColor(0);
        // A black strip one font line high along the bottom carries the two soft-key hints, one
        // left-aligned and one right-aligned.
        g.fillRect(0, bounds.height - h, bounds.width, h);
        TextPainter.drawText(leftHint, 0, bounds.height - h, g, font);
        TextPainter.drawText(rightHint, bounds.width - TextPainter.stringWidth(rightHint, font), bounds.height - h, g, font);
    }

    public final void handleKey(byte key)
    {
        if(65 == key) {
            // The link is handed over in linkUrl for whoever handles event 85; closing clears it.
            linkUrl = link;
            EventBus.markUsed(85);
        }
        else if(66 == key) {
            linkUrl = null;
            EventBus.markUsed(86);
        }
    }

    public final void dispose()
    {
        unbindKey((byte)65);
        unbindKey((byte)66);
    }
}
