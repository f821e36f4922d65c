/*
 * Routes back events to the x_2 entries in list b, searched from last to first so the newest
 * enabled entry wins, with runnable a as the fallback. Field c holds an entry already in progress
 * and is cleared on each dispatch. On API 33 and up, d keeps flag g in step with the entries and
 * registers or unregisters the platform callback d_3 on dispatcher e, with f recording whether it
 * is registered.
 */
package d;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class w_2 {
    public x_2 c;
    public OnBackInvokedDispatcher e;
    public boolean f;
    public boolean g;
    public final Runnable a;
    public final R2.i_2 b;
    public OnBackInvokedCallback d_3;

    public w_2(Runnable fallback) {
        this.a = fallback;
        b = new R2.i_2();
        int sdk = Build.VERSION.SDK_INT;
        // Below API 33 no platform callback is built, so d_3 stays null and c() changes nothing.
        if (sdk >= 33) {
            d_3 = sdk >= 34 ? t_2.a.a(new p_2(this, 0), new p_2(this, 1), new q_2(this, 0), new q_2(this, 1))
                    : r_2.a.a(new q_2(this, 2));
        }
    }

    /** Looks up the topmost enabled callback when none is in progress, then clears the in-progress one. */
    public final void a() {
        if (c == null) {
            List callbacks = this.b;
            // Starting the iterator at size makes hasPrevious walk from the newest entry to the
            // oldest.
            ListIterator iterator = callbacks.listIterator(callbacks.size());
            while (iterator.hasPrevious()) {
                if (((x_2) iterator.previous()).a) {
                    break;
                }
            }
        }
        c = null;
    }

    /** Hands the back event to the in-progress or topmost enabled callback, else to the fallback runnable. */
    public final void b() {
        x_2 callback = c;
        if (callback == null) {
            List callbacks = this.b;
            ListIterator iterator = callbacks.listIterator(callbacks.size());
            while (iterator.hasPrevious()) {
                x_2 candidate = (x_2) iterator.previous();
                if (candidate.a) {
                    callback = candidate;
                    break;
                }
            }
        }
        // c is cleared before the handler runs, so a dispatch started from inside the handler
        // searches the list again.
        c = null;
        if (callback != null) {
            callback.d.invoke(callback);
            return;
        }
        Runnable fallback = this.a;
        if (fallback != null) {
            fallback.run();
        }
    }

    /** Registers or unregisters the platform back callback. */
    public final void c(boolean enabled) {
        OnBackInvokedDispatcher dispatcher = this.e;
        OnBackInvokedCallback callback = this.d_3;
        // Without a dispatcher in e or a callback in d_3 the call changes nothing, and f keeps its
        // value.
        if (dispatcher != null && callback != null) {
            r_2 registrar = r_2.a;
            // Flag f blocks a second registration on repeated true calls and an unregister when
            // nothing is registered.
            if (enabled && !f) {
                registrar.b(dispatcher, 0, callback);
                f = true;
            } else if (!enabled && f) {
                registrar.c(dispatcher, callback);
                f = false;
            }
        }
    }

    /** Recomputes whether any callback is enabled and updates the platform registration on change. */
    public final void d() {
        boolean wasEnabled = this.g;
        R2.i_2 callbacks = this.b;
        boolean anyEnabled = false;
        if (!(callbacks instanceof Collection) || !callbacks.isEmpty()) {
            Iterator iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                if (((x_2) iterator.next()).a) {
                    anyEnabled = true;
                    break;
                }
            }
        }
        this.g = anyEnabled;
        // c is called only when g flips, so calling d repeatedly with no change leaves the
        // platform registration alone.
        if (anyEnabled != wasEnabled && Build.VERSION.SDK_INT >= 33) {
            c(anyEnabled);
        }
    }
}
