/*
 * Checks that getInstance gives the same RalverelSdk on every call, and that getWearable gives the
 * same object for the same id and a different one for another id.
 */
package cc.ralverel.msp.mobysdk.sdk

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RalverelSdkTest {

    @Test
    fun givesOneSdkAndOneWearablePerId() {
        val sdk = RalverelSdk.getInstance(RuntimeEnvironment.getApplication())
        assertSame(sdk, RalverelSdk.getInstance(RuntimeEnvironment.getApplication()))
        val wearable = sdk.getWearable("00:11:22:33:44:01")
        assertSame(wearable, sdk.getWearable("00:11:22:33:44:01"))
        assertNotSame(wearable, sdk.getWearable("00:11:22:33:44:02"))
    }
}
