/*
 * Reasons with which device connect, disconnect and scan promises are rejected.
 */
package com.bratavan.scan.device

enum class DeviceError {
    Unreachable, UnauthorizedDevice, AlreadyConnected, NotConnected,
    InternetRequired, AmbientLight, ProtocolError, Timeout
}
