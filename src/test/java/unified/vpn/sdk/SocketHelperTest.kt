package unified.vpn.sdk

import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.FileDescriptor

class SocketHelperTest {

    @Test
    fun dummySocketWrapsDescriptorWithReuseAddress() {
        assertTrue(SocketHelper.DummySocket(FileDescriptor()).reuseAddress)
    }

    @Test
    fun holderFailsWhereFileDescriptorHasNoDescriptorField() {
        // The JVM's FileDescriptor names its field "fd"; only Android's has "descriptor".
        assertThrows(NullPointerException::class.java) { SocketHelper.FileDescriptorHolder(5) }
    }
}
