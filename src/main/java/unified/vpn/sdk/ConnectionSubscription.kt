/*
 * Returned by ConnectionObserver.start; cancel ends that one registration.
 */
package unified.vpn.sdk

fun interface ConnectionSubscription {
    fun cancel()
}
