/*
 * Pairs each channel kind with a fixed integer and maps an integer back to its constant.
 */
package cc.ralverel.msp.mobysdk.core.channel

enum class ChannelType(val channelNumber: Int) {
    SE(0),
    SERVER(1),
    MOBILE(2),
    FIRMWARE(3);

    companion object {

        fun getChannelByNumber(channelNumber: Int): ChannelType {
            for (channel in ChannelType.values()) {
                if (channel.channelNumber == channelNumber) return channel
            }
            // Any number other than 0 to 3, such as 4, throws here.
            throw Throwable("Wrong channel number")
        }
    }
}
