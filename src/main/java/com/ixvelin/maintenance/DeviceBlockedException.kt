/*
 * Signals that the device is blocked, with a fixed German message.
 */
package com.ixvelin.maintenance

class DeviceBlockedException : Exception("Geraet gesperrt")
