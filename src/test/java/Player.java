import javax.microedition.lcdui.Canvas;

/**
 * Test helper: the paths a player takes through the menus, on top of Phone (keys in, states
 * out). Every wait is for a state of the game, at most 10 s.
 */
final class Player {
    interface State {
        boolean reached();
    }

    /**
     * Polls 400 times at 25 ms, giving the 10 s limit.
     */
    static void until(String what, State state) {
        for (int i = 0; i < 400; i++) {
            try {
                // A state read while the game thread still builds its screen can throw; that
                // counts as not reached yet.
                if (state.reached()) {
                    Phone.frames(4);
                    return;
                }
            } catch (RuntimeException stillBuilding) {
            }
            Phone.sleep(25);
        }
        throw new AssertionError(what + " not reached; at screen " + Phone.loop().currentScreen);
    }

    // Boots past the sound level (left as it is) and the title to the main menu.
    static void toMainMenu() {
        Phone.start();
        Phone.fire();
        Phone.waitFor(8);
        Phone.fire();
        Phone.waitFor(9);
    }

    // Moves the highlight of the open list to the item and picks it.
    static void pick(int item) {
        // Moves down at most 12 steps, then Fire is pressed on whatever is highlighted.
        for (int i = 0; i < 12 && GameState2.subStageIndex != item; i++) {
            Phone.game(Canvas.DOWN);
        }
        Phone.fire();
    }

    // A message scene with that text is open.
    static void scene(final int text) {
        until("scene " + text, new State() {
            public boolean reached() {
                // On screen 5, elapsedTime holds the text id of the open scene.
                return Phone.loop().currentScreen == 5 && GameState2.elapsedTime == text && !EventBus.isLocked(45) && !Stage.flashing;
            }
        });
    }

    // The focused text field of screens 14-16 (activeField) takes keys.
    static void field() {
        until("a focused field", new State() {
            public boolean reached() {
                return GameCanvas.activeField != null && GameCanvas.activeField.focused;
            }
        });
    }

    // The n-th field the setup of that slot type registered.
    static TextInputField field(final int slotType, final int n) {
        until("field " + n + " of slot " + slotType, new State() {
            public boolean reached() {
                return GameMain.getSprite(slotType, n) instanceof TextInputField;
            }
        });
        return (TextInputField) GameMain.getSprite(slotType, n);
    }

    // The texts of the slot's text bodies, in order.
    static String texts(int slotType) {
        StringBuffer all = new StringBuffer();
        int slot = SlotManager.indexOf(slotType);
        // A slot type that is not open gives an empty string.
        for (int i = 0; slot >= 0 && i < Stage.widgetCounts[slot]; i++) {
            ControlSprite widget = Stage.widgets[slot][i];
            if (widget instanceof ButtonSprite && ((ButtonSprite) widget).text != null) {
                // Each text is bracketed, so a whole list compares as one string, such as
                // "[kc][...]".
                all.append('[').append(Glyphs.bytesToString(((ButtonSprite) widget).text)).append(']');
            }
        }
        return all.toString();
    }

    // Waits until the slot's text bodies show that text.
    static void shows(final int slotType, final String text) {
        until("\"" + text + "\" in slot " + slotType, new State() {
            public boolean reached() {
                // A substring match, so the text may sit inside a longer body.
                return texts(slotType).indexOf(text) >= 0;
            }
        });
    }

    static String text(int id) {
        return Glyphs.bytesToString(Resources.getText(id));
    }

    // Main menu -> profile slots -> the empty slot -> typed name -> profile menu.
    static void newProfile(int slot, String keys) {
        pick(0);
        Phone.waitFor(14);
        pick(slot);
        // Typing starts only once the field has focus; keys pressed before that are not taken.
        field();
        Phone.type(keys);
        Phone.fire();
        Phone.waitFor(10);
    }

    // Profile menu -> my numbers with no data yet -> scene 38 -> full name, date (MMDDYYYY), choice.
    static void personalData(String nameKeys, String dateKeys) {
        pick(1);
        scene(38);
        Phone.fire();
        Phone.waitFor(15);
        field();
        Phone.type(nameKeys);
        Phone.fire();
        Phone.waitFor(16);
        field();
        Phone.type(dateKeys);
        Phone.fire();
        // Fire on the choice screen (17) keeps the choice as it stands.
        Phone.waitFor(17);
        Phone.fire();
        Phone.waitFor(18);
    }
}
