package unified.vpn.sdk

/**
 * What one connectivity change hands to a ConnectionListener.
 */
class ConnectionInfo
