/*
 * Holds a HistoryFragment and one Split for use as an EditTextDialog callback. It stores both
 * references and adds no methods of its own.
 */
package app.performance.history;

import app.dialog.EditTextDialog;
import app.feed.Split;

public class HistoryHolder implements EditTextDialog.EditTextCallback
{
	public final HistoryFragment fragment;
	public final Split entry;

	public HistoryHolder(HistoryFragment fragment, Split split)
	{
		this.fragment = fragment;
		this.entry = split;
	}

}
