/*
 * Checks that the R class kept in source agrees with the IDs aapt wrote to R.txt, and that those
 * IDs load through the resources.
 */
package com.brasatia.music

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test fun handWrittenIdsMatchAapt() {
        // Each R.txt line reads type, name and value after a leading int; entries are keyed
        // type/name, and Integer.decode parses the hex value.
        val rTxt = File("target/robolectric/R.txt").readLines()
            .map { it.split(' ') }.filter { it[0] == "int" }
            .associate { "${it[1]}/${it[2]}" to Integer.decode(it[3]) }
        var n = 0
        for (nested in R::class.java.declaredClasses) {
            for (f in nested.declaredFields) {
                val key = "${nested.simpleName}/${f.name}"
                // The key is the assertion message, so a mismatch names the resource; a field
                // absent from R.txt compares against null and fails.
                assertEquals(key, rTxt[key], f.getInt(null)); n++
            }
        }
        // The fixed count makes a field added to or removed from R fail until the total is
        // updated.
        assertEquals(12, n)
    }

    @Test fun resourcesLoadThroughTheirIds() {
        assertEquals("星海音乐", ctx.getString(R.string.app_name))
        assertEquals("Theme.BrasatiaMusic", ctx.resources.getResourceEntryName(R.style.Theme_BrasatiaMusic))
        for (f in R.drawable::class.java.declaredFields) assertNotNull(f.name, ctx.getDrawable(f.getInt(null)))
    }
}
