package timeline.format;

import c.d.a.a.c.d_2;

/**
 * Keeps the given callback as-is; nothing is called on it here.
 */
public class FormatHolder implements d_2 {
    public Callback holder;

    public FormatHolder(Callback c) {
        holder = c;
    }

    public interface Callback {

    }
}
