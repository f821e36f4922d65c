/*
 * One back entry: enabled flag a, handler d that w_2 invokes with this entry, and a copy-on-write
 * list b that starts empty.
 */
package d;

import java.util.concurrent.CopyOnWriteArrayList;

public final class x_2 {
    public d3.a_2 c;
    public final d3.c_2 d;
    public final boolean a;
    public final CopyOnWriteArrayList b;

    public x_2(boolean enabled, M0.a_2 handler) {
        this.d = handler;
        this.a = enabled;
        this.b = new CopyOnWriteArrayList<>();
    }
}
