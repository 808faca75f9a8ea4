/*
 * Event-bus message that says whether error dialogs should be shown or suppressed.
 */
package ir.brabetix.madyar.eventbus;

public class EnableErrorDialogsEvent {

    public boolean isEnabled;

    public EnableErrorDialogsEvent(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

}
