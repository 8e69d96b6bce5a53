package com.bellarex.abidetv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairTest : TvTest() {
    @Test
    fun showsCodeOfItsNewScreenRow() {
        val code = pairingCode()
        val row = Backend.call("GET", "/rest/v1/tv_screens?pairing_code=eq.$code")
        assertTrue(row, row.contains(""""id":"${prefs.getScreenId()}""""))
        assertEquals(6, code.length)
    }
}
