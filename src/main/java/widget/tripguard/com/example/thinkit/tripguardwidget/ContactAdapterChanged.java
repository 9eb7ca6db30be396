/*
 * Declares a single no-argument callback, dataChanged, for implementers.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

public interface ContactAdapterChanged {

    void dataChanged();
}
