/*
 * Chart marker that keeps the Callback passed to its constructor; Callback declares no methods.
 */
package timeline.format;

import com.github.mikephil.charting.components.IMarker;

public class FormatHolder implements IMarker {
    public Callback holder;

    public FormatHolder(Callback c) {
        holder = c;
    }

    public interface Callback {

    }
}
