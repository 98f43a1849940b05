/*
 * Single-method callback, writable as a lambda, whose accept may throw checked exceptions.
 */
package unified.vpn.sdk

fun interface Consumer<T> {
    @Throws(Exception::class)
    fun accept(value: T)
}
