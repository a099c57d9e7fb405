/*
 * Checks AccountSessionManager's lifecycle. Activating an account builds its resource through the
 * factory, and activating the same account again reuses that resource. Switching accounts closes
 * the old resource. Signing out closes the current one and clears the state.
 */
package tech.pelmevex.matrixxchat.core.session

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountSessionManagerTest {
    /**
     * Records every callback in order so the test can see which ones ran and when.
     */
    private class Resource(override val accountId: AccountId) : AccountSessionResource {
        val events = mutableListOf<String>()
        override suspend fun updateAccessToken(accessToken: SessionAccessToken) {
            accessToken.use { events += "token:$it" }
        }
        override suspend fun onActivated() { events += "activated" }
        override suspend fun close() { events += "closed" }
    }

    @Test
    fun activatesSwitchesAndSignsOutClosingTheOldResource() = runTest {
        // The factory builds one Resource per call for the account it is given.
        val manager = AccountSessionManager { id, _ -> Resource(id) }
        val alice = AccountId.parse("alice")
        val bob = AccountId.parse("bob")

        val first = manager.activate(alice, SessionAccessToken.from("t1"))
        // The number in Active is 1 after the first activation and 2 after the switch to the
        // second account below.
        assertEquals(AccountSessionState.Active(alice, 1), manager.state.value)
        // The same account keeps its resource and only takes the new token.
        assertSame(first, manager.activate(alice, SessionAccessToken.from("t2")))
        // The first activation records only activated; t1 never reaches updateAccessToken, while
        // t2 does.
        assertEquals(listOf("activated", "token:t2"), first.events)

        val second = manager.activate(bob, SessionAccessToken.from("t3"))
        assertEquals("closed", first.events.last())
        assertEquals(AccountSessionState.Active(bob, 2), manager.state.value)
        assertSame(second, manager.currentResource())
        // Only the active account can be reloaded.
        assertTrue(runCatching { manager.reload(alice, SessionAccessToken.from("t4")) }.exceptionOrNull() is IllegalStateException)

        manager.signOut()
        // Signing out adds closed after the second resource's activation.
        assertEquals(listOf("activated", "closed"), second.events)
        assertEquals(AccountSessionState.SignedOut, manager.state.value)
        assertNull(manager.currentResource())
    }
}
