package com.albevel.ia.home

import com.albevel.ia.Harness
import com.albevel.ia.stub.FarmServer
import com.albevel.ia.util.WeatherUtil
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WeatherUtilTest : Harness() {
    @Test
    fun serviceDownGivesEmptyObjectsNotNullOrThrow() {
        FarmServer.stop()
        try {
            assertNull(WeatherUtil.getNow("20.02,110.35").cond_code)
            assertTrue(WeatherUtil.getForecast("20.02,110.35").items.isEmpty())
        } finally {
            FarmServer.start()
        }
    }
}
