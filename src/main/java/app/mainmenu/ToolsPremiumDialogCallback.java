/*
 * Confirm-dialog listener for ToolsMenuFragment: confirming starts the premium activity from that
 * fragment's context with a plain intent, and cancelling is a no-op.
 */
package app.mainmenu;

import android.content.Intent;

import app.dialog.ConfirmDialog;

import com.privevex.activities.Premium_Activity;

public class ToolsPremiumDialogCallback implements ConfirmDialog.ConfirmListener
{
    public final ToolsMenuFragment fragment;

    public ToolsPremiumDialogCallback(ToolsMenuFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm()
    {
        Intent intent = new Intent(fragment.context, Premium_Activity.class);
        fragment.startActivity(intent);
    }

    @Override
    public void onCancel()
    {

    }
}
