/*
 * Wraps the stored scope in a ScopedBlockLambda and passes it to E0 on each invoked value, which
 * must be an I_2.
 */
package coroutine.collect

import B.B_2
import j0.I_2
import j0.w_2

class SuspendCollectLambda(
    @JvmField val scope: B_2,
) : suspend (w_2) -> Unit {
    override suspend fun invoke(value: w_2) {
        val block = ScopedBlockLambda(scope, null)
        (value as I_2).E0(block)
    }
}
