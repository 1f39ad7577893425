/*
 * Builds a Firebase ComponentRuntime holding the test's context plus the components under test,
 * then checks the results of calls on the components fetched from it. The heartbeat test moves
 * stored day strings back in SharedPreferences to change those results. The other test registers a
 * pair after a first call and checks the later result.
 */
package com.pritanor.android.firebase

import android.content.Context
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRuntime
import com.google.firebase.s.d_2
import com.google.firebase.s.f_2
import com.google.firebase.s.f_2.a.COMBINED
import com.google.firebase.s.f_2.a.GLOBAL
import com.google.firebase.s.f_2.a.NONE
import com.google.firebase.s.f_2.a.SDK
import com.google.firebase.v.d_2 as UserAgent
import com.google.firebase.v.e_2
import com.google.firebase.v.h_2
import com.google.firebase.v.i_2
import com.pritanor.android.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FirebaseComponentsTest {
    private val context = TestSupport.context()

    /**
     * The executor runs tasks on the calling thread, so components are ready when build returns.
     * The context is registered so components asking for a Context receive the test's one.
     */
    private fun runtime(vararg components: Component<*>) = ComponentRuntime.builder { it.run() }
        .addComponent(Component.of(context, Context::class.java)).apply { components.forEach { addComponent(it) } }.build()

    @After
    fun tearDown() {
        // Empties the set kept in field a of the object e_2.a() returns, so the pair added in one
        // test does not carry into the next.
        e_2::class.java.getDeclaredField("a").apply { isAccessible = true }.let { (it.get(e_2.a()) as MutableSet<*>).clear() }
    }

    @Test
    fun heartbeatIsDueOncePerDay() {
        val hb = runtime(d_2.b()).get(f_2::class.java)
        // Key a's first call gives COMBINED, its repeat on the same day NONE, and a different key
        // b on that day SDK.
        assertEquals(listOf(COMBINED, NONE, SDK), listOf("a", "a", "b").map { hb.a(it) })
        val days = context.getSharedPreferences("heartbeat_days", Context.MODE_PRIVATE)
        fun dayBack(vararg keys: String) = keys.forEach {
            // Rewrites each stored day string to one day earlier. commit writes synchronously, so
            // the next call reads the new value.
            days.edit().putString(it, LocalDate.parse(days.getString(it, null)).minusDays(1).toString()).commit()
        }
        dayBack("global")
        // With only the global entry moved back, a gives GLOBAL and b NONE, because both keys
        // already have today's date.
        assertEquals(listOf(GLOBAL, NONE), listOf("a", "b").map { hb.a(it) })
        dayBack("global", "a", "b")
        assertEquals(listOf(COMBINED, SDK), listOf("a", "b").map { hb.a(it) })
    }

    @Test
    fun userAgentJoinsInjectedAndRegisteredVersions() {
        var calls = 0
        // calls counts how often the lambda runs; the last assertion expects one run although
        // ua.a() is called twice.
        val ua = runtime(h_2.a("x", "1"), h_2.b("pkg") { calls++; it.packageName }, UserAgent.b()).get(i_2::class.java)
        val base = ua.a()
        // Compared as a set, because the order of the joined parts is not asserted.
        assertEquals(setOf("x/1", "pkg/" + context.packageName), base.split(" ").toSet())
        e_2.a().c("r", "2")
        // A pair registered after the first call is appended after the earlier result, separated
        // by a space.
        assertEquals("$base r/2", ua.a())
        assertEquals(1, calls)
    }
}
