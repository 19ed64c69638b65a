/*
 * Scans for a BLE device whose Matter service data says it is commissionable and carries a
 * matching discriminator, then opens a GATT connection to it. Both steps turn callback APIs into
 * suspend calls with a timeout and return null on failure or timeout. Every GATT event goes to the
 * CHIP platform's BLE callback before this class acts on it. After services are discovered, the
 * gatt is registered with the platform's BLE manager. The connection id that comes back is kept in
 * connectionId until the next successful connect.
 */
package com.miritor.flutter_matter_tool

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds a Matter device in BLE commissioning mode and connects to it, then hands the connection to
 * the CHIP platform's BLE manager, whose connection id PASE over BLE takes.
 */
class BluetoothManager(private val chipClient: ChipClient) {
    companion object {
        private const val TAG = "BluetoothManager"
        // The Matter BLE service, 16-bit UUID 0xFFF6
        private val MATTER_UUID = ParcelUuid.fromString("0000FFF6-0000-1000-8000-00805F9B34FB")
        private const val SCAN_TIMEOUT_MS = 10000L
        private const val CONNECT_TIMEOUT_MS = 10000L
    }

    /**
     * Stays 0 until a connect succeeds. Each later successful connect overwrites it, and a failed
     * one leaves it unchanged.
     */
    private var connectionId = 0

    /**
     * The Matter service data starts with opcode 0 (commissionable), then the 12-bit discriminator
     * and the advertisement version in a little-endian 16-bit field. A short discriminator is the
     * upper 4 of those 12 bits. Returns null when no such device advertises within the timeout.
     */
    suspend fun getBluetoothDevice(context: Context, discriminator: Int, isShortDiscriminator: Boolean): BluetoothDevice? {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        // The adapter is null on a device with no Bluetooth, and the LE scanner is null while
        // Bluetooth is off. Either way the result is null at once, without waiting for the
        // timeout.
        val scanner = adapter?.bluetoothLeScanner ?: return null
        // When the timeout expires, the suspended call is cancelled, invokeOnCancellation stops
        // the scan, and the result is null.
        return withTimeoutOrNull(SCAN_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val callback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        val data = result.scanRecord?.getServiceData(MATTER_UUID) ?: return
                        // Short service data and data whose opcode is not 0 are ignored, and the
                        // scan goes on.
                        if (data.size < 3 || data[0].toInt() != 0) return
                        // The mask drops the version's 4 bits. For example, data [0x00, 0x00,
                        // 0x0F] gives 0x0F00, which is 3840. That matches a full discriminator of
                        // 3840, or a short one of 15 because 3840 shr 8 is 15.
                        val advertised = ((data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)) and 0xFFF
                        val matches = if (isShortDiscriminator) advertised shr 8 == discriminator else advertised == discriminator
                        Log.d(TAG, "found ${result.device.address} discriminator: $advertised matches: $matches")
                        // Later matching results can still arrive before stopScan takes effect.
                        // The isActive check keeps them from resuming the continuation a second
                        // time, which would throw.
                        if (matches && cont.isActive) {
                            scanner.stopScan(this)
                            cont.resume(result.device)
                        }
                    }

                    override fun onScanFailed(errorCode: Int) {
                        Log.e(TAG, "scan failed: $errorCode")
                        // A scan failure ends the wait at once with null, without running into the
                        // timeout.
                        if (cont.isActive) cont.resume(null)
                    }
                }
                // The cancel handler is set before the scan starts, so a timeout always stops a
                // scan that has begun.
                cont.invokeOnCancellation { scanner.stopScan(callback) }
                // Without a mask, service data must begin with the given bytes, so only
                // advertisements whose first byte is 0 are delivered. onScanResult still checks
                // them again.
                val filter = ScanFilter.Builder().setServiceData(MATTER_UUID, byteArrayOf(0)).build()
                val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                scanner.startScan(listOf(filter), settings, callback)
            }
        }
    }

    /**
     * Connects and discovers the services; the connection then goes to the CHIP platform, which
     * also receives every GATT event. Returns null when either step fails or times out.
     */
    suspend fun connect(context: Context, device: BluetoothDevice): BluetoothGatt? {
        // The platform callback is taken once, and each override forwards to it before its own
        // logic, so the platform sees the connect and discovery events too.
        val bleManager = chipClient.androidPlatform.bleManager
        val platformCallback = bleManager.callback
        val gatt = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine<BluetoothGatt?> { cont ->
                val callback = object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                        platformCallback.onConnectionStateChange(gatt, status, newState)
                        // Discovery is started only on a successful connect, and its result comes
                        // back in onServicesDiscovered, which resumes the call.
                        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                            gatt.discoverServices()
                        } else if (cont.isActive) {
                            gatt.close()
                            cont.resume(null)
                        }
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        platformCallback.onServicesDiscovered(gatt, status)
                        if (!cont.isActive) return
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            cont.resume(gatt)
                        } else {
                            gatt.close()
                            cont.resume(null)
                        }
                    }

                    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                        platformCallback.onCharacteristicChanged(gatt, characteristic, value)
                    }

                    // Android before 33 calls only this form
                    @Deprecated("Deprecated in API 33")
                    @Suppress("DEPRECATION")
                    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                        platformCallback.onCharacteristicChanged(gatt, characteristic)
                    }

                    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                        platformCallback.onCharacteristicWrite(gatt, characteristic, status)
                    }

                    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                        platformCallback.onDescriptorWrite(gatt, descriptor, status)
                    }

                    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                        platformCallback.onMtuChanged(gatt, mtu, status)
                    }
                }
                // autoConnect false makes a direct connection attempt, which the timeout bounds,
                // and TRANSPORT_LE forces BLE on dual-mode devices.
                val pending = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                // On timeout or cancellation, the half-open connection is closed.
                cont.invokeOnCancellation { pending?.close() }
            }
        } ?: return null
        // The connection is registered only after services are found. A null result returns before
        // this line, so connectionId is not touched.
        connectionId = bleManager.addConnection(gatt)
        Log.d(TAG, "connected ${device.address}, connection id: $connectionId")
        return gatt
    }

    fun getConnectionId(): Int {
        return connectionId
    }
}
