/*
 * Presents a raw integer file descriptor as a java.net.Socket. FileDescriptorHolder uses
 * reflection to write the integer into the private "descriptor" field of one shared
 * FileDescriptor. DummySocket wraps a FileDescriptor in a SocketImpl whose overrides do nothing,
 * so the socket only carries the descriptor. Construct a holder before passing its FILE_DESCRIPTOR
 * to DummySocket.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import com.anchorfree.toolkit.utils.ObjectHelper
import java.io.FileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Field
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketImpl
import java.net.SocketOptions

class SocketHelper {

    /**
     * The impl goes through Socket's protected constructor, so socket calls reach the no-op
     * methods below.
     */
    class DummySocket(fd: FileDescriptor) : Socket(DummySocketImpl(fd))

    // No-op socket implementation that only carries an existing file descriptor
    private class DummySocketImpl(fd: FileDescriptor) : SocketImpl() {
        override fun create(isStreaming: Boolean) {}
        override fun connect(host: String, port: Int) {}
        override fun connect(address: InetAddress, port: Int) {}
        override fun connect(remoteAddr: SocketAddress, timeout: Int) {}
        override fun bind(address: InetAddress, port: Int) {}
        override fun listen(backlog: Int) {}
        override fun accept(newSocket: SocketImpl) {}
        /**
         * Streams are null and available() is 0, so no data can pass through this socket.
         */
        override fun getInputStream(): InputStream? {
            return null
        }

        override fun getOutputStream(): OutputStream? {
            return null
        }

        override fun available(): Int {
            return 0
        }

        override fun close() {}
        override fun sendUrgentData(value: Int) {}

        override fun setOption(optID: Int, value: Any) {}

        init {
            // fd is SocketImpl's protected field and is the only state this impl keeps.
            this.fd = fd
        }

        override fun getOption(optID: Int): Any {
            // Only SO_REUSEADDR gets a Boolean; any other option gets a new plain Object.
            return if (optID == SocketOptions.SO_REUSEADDR) {
                true
            } else {
                Any()
            }
        }
    }

    @SuppressLint("DiscouragedPrivateApi")
    class FileDescriptorHolder(originFD: Int) {

        // Writes the raw descriptor into the shared FileDescriptor via reflection
        init {
            @SuppressLint("SoonBlockedPrivateApi")
            try {
                // Every holder writes into the same FILE_DESCRIPTOR, so it keeps the number from
                // the latest successful write. An IllegalAccessException leaves the earlier value
                // in place.
                ObjectHelper.requireNonNull(DESC_FIELD)
                    .set(FILE_DESCRIPTOR, originFD)
            } catch (ignored: IllegalAccessException) {
            }
        }

        companion object {
            @JvmField
            val FILE_DESCRIPTOR = FileDescriptor()
            /**
             * Looked up once when the companion loads, and stays null if the field is not found.
             */
            private var DESC_FIELD: Field? = null

            init {
                try {
                    DESC_FIELD = FileDescriptor::class.java.getDeclaredField("descriptor")
                    // Access must be forced because "descriptor" is private.
                    DESC_FIELD?.isAccessible = true
                } catch (ignored: NoSuchFieldException) {
                }
            }
        }
    }
}
