/*
 * Checks that getChannelByNumber returns each ChannelType for its own channelNumber, and that
 * number 4 throws.
 */
package cc.ralverel.msp.mobysdk.core.channel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChannelTypeTest {

    @Test
    fun givesEachChannelForItsNumberAndThrowsForAnUnknownOne() {
        ChannelType.values().forEach { assertEquals(it, ChannelType.getChannelByNumber(it.channelNumber)) }
        assertThrows(Throwable::class.java) { ChannelType.getChannelByNumber(4) }
    }
}
