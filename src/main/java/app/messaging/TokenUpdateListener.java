package app.messaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import com.privevex.firebase.MyFirebaseMessagingService;

/**
 * Stateless, so one shared instance serves every registration.
 */
public final class TokenUpdateListener implements OnCompleteListener<InstanceIdResult> {
    public static final TokenUpdateListener INSTANCE = new TokenUpdateListener();

    @Override
    public final void onComplete(Task<InstanceIdResult> task) {
        // The stored token is changed only when the task succeeded with a non-null result.
        if (!task.isSuccessful() || task.getResult() == null) return;

        final InstanceIdResult result = task.getResult();
        MyFirebaseMessagingService.token = result.getToken();
    }
}
