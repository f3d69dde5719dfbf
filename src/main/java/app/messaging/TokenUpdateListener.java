package app.messaging;

import c.e.b.c.n.c_2;
import c.e.b.c.n.g_2;
import c.e.c.m.q;

import com.privevex.firebase.MyFirebaseMessagingService;

/**
 * Stateless, so one shared instance serves every registration.
 */
public final class TokenUpdateListener implements c_2 {
    public static final TokenUpdateListener INSTANCE = new TokenUpdateListener();

    @Override
    public final void a(g_2 task) {
        // The stored token is changed only when m() holds and i() is non-null.
        if (!task.m() || task.i() == null) return;

        final q result = (q) task.i();
        MyFirebaseMessagingService.token = result.a();
    }
}
