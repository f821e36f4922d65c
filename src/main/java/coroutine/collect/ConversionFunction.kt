/*
 * Converts between a packed c_2 value and an n_2 built from its two parts, with the direction
 * chosen by the kind fixed at construction. The three shared instances cover kinds 0, 1 and 2.
 */
package coroutine.collect

import C0.z
import R2.l_2
import Z.c_2
import kotlin.jvm.internal.Lambda
import p.n_2

class ConversionFunction(arity: Int, @JvmField val kind: Int) : Lambda<Any>(arity), (Any?) -> Any {

    companion object {
        @JvmField
        val UNPACK_DURATION = ConversionFunction(1, 0)

        @JvmField
        val PACK_PAIR = ConversionFunction(1, 1)

        @JvmField
        val IDENTITY = ConversionFunction(1, 2)
    }

    override operator fun invoke(value: Any?): Any = when (kind) {
        0 -> {
            val packed = (value as c_2).a_3
            // When l_2.G rejects the packed value, VectorDefaults.unspecified is returned instead
            // of an n_2.
            if (l_2.G(packed)) n_2(c_2.d(packed), c_2.e(packed)) else VectorDefaults.unspecified
        }
        1 -> {
            val vector = value as n_2
            val packed = l_2.b(vector.a, vector.b)
            c_2(packed)
        }
        else -> {
            value as z
            Unit
        }
    }
}
