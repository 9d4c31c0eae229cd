package unnamed;

/**
 * A soft-key command. Its event goes to target when one is given, otherwise to the screen that
 * shows it.
 */
public final class ScreenState {
    public String label;
    public int event;
    public BaseScreen target;

    public ScreenState(String label, int event) {
        this(label, event, null);
    }

    public ScreenState(String label, int event, BaseScreen target) {
        this.label = label;
        this.event = event;
        this.target = target;
    }
}
