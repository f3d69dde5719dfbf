/*
 * Click handler in TrainingFragment. With tier data it launches a system picker for any openable
 * file, and the result returns to the fragment under request code 9071. Without tier data it calls
 * popBackStack.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import app.tier.state.TierStateManager;

import java.util.Objects;

public final class GetContentClickListener implements View.OnClickListener {
    public final TrainingFragment fragment;

    @Override
    public final void onClick(View v) {
        TrainingFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setType("*/*");
            intent.addCategory("android.intent.category.OPENABLE");
            fragment.startActivityForResult(intent, 9071);
        } else {
            fragment.popBackStack();
        }
    }

    public GetContentClickListener(TrainingFragment trainingFragment) {
        this.fragment = trainingFragment;
    }
}
