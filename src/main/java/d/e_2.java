/*
 * Implements f.b_2 and keeps the given MainActivity in field a, typed as n_2.
 */
package d;

import com.brasatia.music.MainActivity;

public final class e_2 implements f.b_2 {
    public final n_2 a;

    public e_2(MainActivity activity) {
        this.a = activity;
    }
}
