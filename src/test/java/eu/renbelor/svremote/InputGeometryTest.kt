/*
 * Checks pure helpers for pairing-code input and for fitting and hit-testing the letterboxed
 * remote view. They need no Android runtime.
 */
package eu.renbelor.svremote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InputGeometryTest {
    @Test
    fun pairingCodesAreEightDigitsWithoutSpaces() {
        // Whitespace is removed before counting, and exactly eight ASCII digits must remain.
        // Seven, nine, letters and full-width digits give null.
        assertEquals("12345678", normalizePairingCode(" 1234 5678\n"))
        assertNull(normalizePairingCode("1234567"))
        assertNull(normalizePairingCode("123456789"))
        assertNull(normalizePairingCode("ABC-123-456D"))
        assertNull(normalizePairingCode("１２３４５６７８"))
    }

    @Test
    fun viewportLetterboxesAndPointerMapsInsideIt() {
        fun assertViewport(expected: List<Float>, actual: RemoteViewport?) =
            assertEquals(expected, actual!!.run { listOf(left, top, width, height) }.map { Math.round(it * 100) / 100f })
        // 1920x1080 in a 1000x1000 box scales by 1000/1920, giving a height of 562.5, centred with
        // (1000 - 562.5) / 2 = 218.75 above it. A zero size on either side gives null.
        assertViewport(listOf(0f, 218.75f, 1000f, 562.5f), fitRemoteViewport(1920, 1080, 1000f, 1000f))
        assertViewport(listOf(250f, 0f, 500f, 500f), fitRemoteViewport(10, 10, 1000f, 500f))
        assertNull(fitRemoteViewport(0, 10, 100f, 100f))
        assertNull(fitRemoteViewport(10, 10, 100f, 0f))

        fun rounded(pointer: Pair<Float, Float>?) = pointer!!.toList().map { Math.round(it * 100) / 100f }
        // (250 - 0) / 1000 = 0.25 and (781.25 - 218.75) / 562.5 = 1, so the bottom edge counts as
        // inside. Points in the bands above and below the image give null.
        assertEquals(listOf(0.5f, 0.5f), rounded(normalizeRemotePointer(500f, 500f, 1920, 1080, 1000f, 1000f)))
        assertEquals(listOf(0.25f, 1f), rounded(normalizeRemotePointer(250f, 781.25f, 1920, 1080, 1000f, 1000f)))
        assertNull(normalizeRemotePointer(500f, 100f, 1920, 1080, 1000f, 1000f))
        assertNull(normalizeRemotePointer(500f, 900f, 1920, 1080, 1000f, 1000f))
        assertNull(normalizeRemotePointer(1f, 1f, 1920, 1080, 0f, 1000f))
    }
}
