package com.albevel.ia.app

import com.albevel.ia.Harness
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.fm.ui.home.FmHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : Harness() {
    @Test
    fun splashAsksVersionAndLocationThenOpensLogin() {
        startSplash()
        // The version answer arrives asynchronously.
        assertTrue(waitFor { Root.version != null })
        // Lets the splash delay pass before it opens login.
        later(2000)
        assertEquals(LoginActivity::class.java.name, nextIntent()!!.component!!.className)
    }

    @Test
    fun farmUserLogsInToHomeTab() {
        val main = login("farmer", "123456")
        assertTrue(main is FmMainActivity)
        assertTrue(Root.user.isOnline())
        assertTrue((main as FmMainActivity).supportFragmentManager.fragments.any { it is FmHomeFragment && it.isVisible })
    }
}
