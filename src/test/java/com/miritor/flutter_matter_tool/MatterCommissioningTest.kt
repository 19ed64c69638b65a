/*
 * Exercises the Matter plugin under Robolectric through a MatterHost that is initialized before
 * each test, so a controller is already running. Calls return a reply read as value, message or
 * out. out is the answer on success and "code message" on failure. Events sent to Dart are kept in
 * order as name and argument pairs, and awaitEvent waits for the n-th event of a name.
 * Commissioning answers its call at once and reports the outcome later as onPairSuccess or
 * onPairError. readFabrics gives a node's fabric list, or a "-300 ..." string once the node is
 * unreachable.
 */
package com.miritor.flutter_matter_tool

import android.app.Activity
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import chip.platform.AndroidBleManager
import com.google.android.gms.home.matter.commissioning.CommissioningClient
import java.util.UUID
import kotlinx.coroutines.runBlocking
import matter.onboardingpayload.OnboardingPayloadParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The controller's life, commissioning, discovery, unpairing, DNS-SD and BLE. */
@RunWith(RobolectricTestRunner::class)
class MatterCommissioningTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own initialized host.
     */
    private val m = MatterHost().apply { initialize() }
    /**
     * The host's Wi-Fi credentials map, which commissioning accepts as it is.
     */
    private val wifi = m.wifi
    /**
     * Failures compare as the code, a space and the message.
     */
    private val parameterError = "-200 one or more parameters are wrong"
    private val notRunning = "-300 Controller is not running."
    private val none = emptyMap<String, Any>()

    /**
     * Valid by default: an 8-byte extended PAN ID written with colons, and a 16-byte master key as
     * 32 hex digits. Tests shorten one of them to make the dataset invalid.
     */
    private fun thread(xpan: String = "00:11:22:33:44:55:66:77", key: String = "00112233445566778899aabbccddeeff") =
        mapOf("channel" to "15", "panId" to "4660", "extendedPanId" to xpan, "masterKey" to key)

    /** Starts a commissioning and returns the call's own reply; the outcome comes later as an event. */
    private fun startCommission(payload: String, nodeId: Long, vararg credentials: Pair<String, Any>) =
        m.call("commissionDevice", mapOf<String, Any>("onboardingPayload" to payload, "nodeId" to nodeId, *credentials))

    /**
     * Returns out: null when the waiting commissioning takes the credentials, an error string
     * otherwise.
     */
    private fun update(vararg credentials: Pair<String, Any>) =
        m.call("updateCommissioningNetworkCredentials", mapOf(*credentials)).out

    /**
     * Event names only, in the order they were sent.
     */
    private fun eventNames() = m.host.events.map { it.first }

    // ---- one test per job

    @Test fun controllerRestartsWithItsFabricAndStops() {
        val id = MatterHost.nodeId()
        // commission runs a whole pairing and answers the pair-success payload.
        assertEquals(mapOf("nodeId" to id), m.commission(MatterHost.newDevice(), id))
        assertEquals(null, m.call("restartController").out)
        // A restart appears as a shutdown event followed by a restart event, after the pairing's
        // own event.
        assertEquals(listOf("onPairSuccess", "onChipDeviceControllerShutdown", "onChipDeviceControllerRestart"), eventNames())
        assertEquals(listOf(1), m.readFabrics(id)) // the restarted controller still holds the fabric
        // stopRunning sends only the shutdown event, and reads fail with notRunning afterwards.
        assertEquals(null, m.call("stopRunning").out)
        assertEquals("onChipDeviceControllerShutdown", eventNames().last())
        assertEquals(notRunning, m.readFabrics(id))
    }

    /**
     * Here the availability check answers false.
     */
    @Test fun playServicesAreNotAvailable() = assertEquals(false, m.call("checkGooglePlayServicesAvailable").out)

    @Test fun parsesQrAndManualCodes() {
        // Fields come straight from the parser. The setup PIN is a Long, the others are Ints, and
        // capabilities are given as names.
        assertEquals(mapOf("version" to 0, "vendorId" to 4631, "productId" to 257, "discriminator" to 1234,
            "setupPinCode" to 33445566L, "commissioningFlow" to 0, "discoveryCapability" to listOf("BLE"),
            "isShortDiscriminator" to false), m.call("parseQRCode", mapOf("QRCode" to "MT:0S8A0U.R02QQ7H5WQ00")).value)
        // The expected map gives vendor and product 0 for the manual code and marks its
        // discriminator as short.
        assertEquals(mapOf("version" to 0, "vendorId" to 0, "productId" to 0, "discriminator" to 10,
            "setupPinCode" to 24681357L, "commissioningFlow" to 0, "discoveryCapability" to listOf("NONE"),
            "isShortDiscriminator" to true), m.call("parseManualSetupCode", mapOf("manualSetupCode" to "23982115066")).value)
    }

    @Test fun commissionDeviceAnswersAtOnceThenReportsPairSuccess() {
        val id = MatterHost.nodeId()
        // The call's own reply is null before pairing ends; the outcome arrives as an event
        // carrying the node ID.
        assertEquals(null, startCommission(MatterHost.newDevice(), id, "wifiCredentials" to wifi).out)
        assertEquals(mapOf("nodeId" to id), m.awaitEvent("onPairSuccess"))
        // The reply is logged before the event, so the call does not wait for the pairing.
        assertTrue(m.log.indexOf("< commissionDevice ok null") < m.log.indexOfFirst { "onPairSuccess" in it })
        assertEquals(listOf(1), m.readFabrics(id))
    }

    @Test fun networkCredentialsAndAttestationAreGivenDuringCommissioning() {
        // no credentials: the device asks for its network, then gets it
        val a = MatterHost.nodeId()
        startCommission(MatterHost.newDevice(), a)
        m.awaitEvent("onNeedNetworkCredentials")
        // update answers null once the waiting commissioning accepts the credentials, and pairing
        // then completes.
        assertEquals(null, update("wifiCredentials" to wifi))
        assertEquals(mapOf("nodeId" to a), m.awaitEvent("onPairSuccess"))
        // devices of the test vendor ids fail attestation: Dart decides
        val b = MatterHost.nodeId()
        startCommission(MatterHost.newDevice(vendorId = 0xFFF1), b, "wifiCredentials" to wifi)
        // The attestation failure halts commissioning and names the node; continueCommissioning
        // decides how it goes on.
        assertEquals(mapOf("nodeId" to b), m.awaitEvent("onDeviceAttestation"))
        val continueB = mapOf("nodeId" to b, "ignoreAttestationFailure" to true)
        assertEquals(null, m.call("continueCommissioning", continueB).out)
        // The count 2 waits for the second pair success, since node a's came first.
        assertEquals(mapOf("nodeId" to b), m.awaitEvent("onPairSuccess", 2))
        val c = MatterHost.nodeId()
        startCommission(MatterHost.newDevice(vendorId = 0xFFF4), c, "wifiCredentials" to wifi)
        assertEquals(mapOf("nodeId" to c), m.awaitEvent("onDeviceAttestation", 2))
        // Refusing the failure ends in onPairError with code "-300" for c, and c never joins a
        // fabric.
        assertEquals(null, m.call("continueCommissioning", mapOf("nodeId" to c, "ignoreAttestationFailure" to false)).out)
        val error = m.awaitEvent("onPairError") as Map<*, *>
        assertEquals(listOf(c, "-300"), listOf(error["nodeId"], error["errorCode"]))
        assertEquals(2, m.events("onPairSuccess").size)
        assertTrue(m.readFabrics(c).toString().startsWith("-300 "))
    }

    @Test fun openCommissionFlowCommissionsThroughPlayServices() {
        val id = MatterHost.nodeId()
        // The call answers null after starting the Play services commissioning screen, and the
        // request's device info carries the given vendor and product IDs.
        assertEquals(null, m.call("openCommissionFlow",
            mapOf<String, Any>("nodeId" to id, "vendorId" to 4631, "productId" to 257)).out)
        assertTrue(m.log.contains("started com.google.android.gms.home.matter.ACTION_COMMISSION_DEVICE_SCREEN null"))
        val device = CommissioningClient.lastCommissioningRequest!!.deviceInfo!!
        assertEquals(listOf(4631, 257), listOf(device.vendorId, device.productId))
        // The port is derived from the node ID: for a non-negative id it falls in 20000..59999;
        // for example, id 45000 gives 25000. The device name given here comes back in the success
        // event.
        m.host.gmsCommission("192.168.1.50", 20000 + (id % 40000).toInt(), 20202021, "Kitchen light")
        assertEquals(mapOf("nodeId" to id, "deviceName" to "Kitchen light"), m.awaitEvent("onPairSuccess"))
        assertEquals(listOf(1), m.readFabrics(id))
    }

    @Test fun multiAdminRequestReachesDartUnlessCommissioning() {
        val p = "com.google.android.gms.home.matter."
        // The extras use the commissioning API's prefix, and the window expires 90 000 ms from now
        // on the elapsed-time clock.
        val intent = Intent(p + "ACTION_COMMISSION_DEVICE").putExtra(p + "EXTRA_VENDOR_ID", 4631)
            .putExtra(p + "EXTRA_PRODUCT_ID", 257).putExtra(p + "EXTRA_DEVICE_TYPE", 256)
            .putExtra(p + "EXTRA_DEVICE_NAME", "Desk lamp").putExtra(p + "EXTRA_MANUAL_PAIRING_CODE", "23982115066")
            .putExtra(p + "EXTRA_COMMISSIONING_WINDOW_EXPIRATION", SystemClock.elapsedRealtime() + 90_000)
        m.host.newIntent(intent)
        // The expiry becomes timeLeftSeconds: 90 000 ms ahead gives 90, as a Long.
        assertEquals(mapOf("vendorId" to 4631, "productId" to 257, "deviceType" to 256, "deviceName" to "Desk lamp",
            "manualPairingCode" to "23982115066", "timeLeftSeconds" to 90L), m.awaitEvent("onMultiAdminRequested"))
        startCommission(MatterHost.newDevice(), MatterHost.nodeId())
        m.awaitEvent("onNeedNetworkCredentials")
        m.host.newIntent(intent) // while a commissioning runs the request is not taken
        // idle gives any event the second intent could cause time to arrive before counting.
        m.host.idle(300)
        assertEquals(1, m.events("onMultiAdminRequested").size)
    }

    @Test fun discoveryFindsTheDeviceWhoseWindowIsOpen() {
        val id = MatterHost.nodeId()
        // A distinct product ID lets the test pick its own device among any others that answer
        // discovery.
        m.commission(MatterHost.newDevice(productId = 0x0B24), id)
        // Opening a window with discriminator 2853 makes the paired node commissionable again.
        m.openWindow(id, 2853)
        assertEquals(null, m.call("discoverCommissionableNodes").out)
        // every device with an open window, up to the first index that gives null
        val found = generateSequence(0) { it + 1 }.map { m.call("getDiscoveredDevice", mapOf("idx" to it)).value as Map<*, *>? }
            .takeWhile { it != null }.toList()
        // Discovered numeric fields come back as Longs, hence the L suffixes in the comparisons.
        val device = found.single { it!!["productID"] == 0x0B24L }!!
        // Expects the vendor, the discriminator given to openWindow and the commissioning-mode
        // flag.
        assertEquals(listOf(4631L, 2853L, true), listOf(device["vendorID"], device["discriminator"], device["commissioningMode"]))
    }

    @Test fun unpairedNodeIsNoLongerReachable() {
        val id = MatterHost.nodeId()
        m.commission(MatterHost.newDevice(), id)
        // Unpairing answers null, and the node then cannot be read; a second unpair has nothing to
        // remove and fails with a message.
        assertEquals(null, m.call("unpairDevice", mapOf("nodeId" to id)).out)
        assertTrue(m.readFabrics(id).toString().startsWith("-300 "))
        assertEquals("failed to unpair device", m.call("unpairDevice", mapOf("nodeId" to id)).message)
    }

    @Test fun dnssdStopsWhilePausedUnlessCommissioning() {
        val discover = { m.call("discoverCommissionableNodes").out }
        // Pausing the host with no commissioning stops DNS-SD, so discovery fails with -100 until
        // the host resumes.
        m.host.controller.pause()
        assertEquals("-100 DNS-SD is not running", discover())
        m.host.controller.resume()
        assertEquals(null, discover())
        startCommission(MatterHost.newDevice(), MatterHost.nodeId())
        m.awaitEvent("onNeedNetworkCredentials")
        m.host.controller.pause() // kept running: the commissioning may need it
        update("wifiCredentials" to wifi)
        m.awaitEvent("onPairSuccess")
        // Discovery still works after the pairing, so the pause made during commissioning did not
        // stop DNS-SD later either.
        assertEquals(null, discover())
    }

    @Test fun connectsOverBleToTheDeviceWithThatDiscriminator() {
        // The adapter and scanner got as BluetoothManager gets them: the shadow BluetoothManager of any context
        // gives the one default adapter, also for the context the ChipClient singleton kept from an earlier test.
        val adapter = (m.host.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The 16-bit service 0xFFF6 placed in the Bluetooth base UUID, offered by each fake GATT
        // as a primary service.
        val matter = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB")
        // Two devices share the top four discriminator bits 0xA; the third alone has 0x5.
        for ((address, discriminator) in listOf("00:00:00:00:0A:13" to 0xA13, "00:00:00:00:0A:12" to 0xA12, "00:00:00:00:05:C3" to 0x5C3)) {
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setGattConnectionInterceptor { gatt -> // the device accepts the connection
                shadowOf(gatt).addDiscoverableService(BluetoothGattService(matter, BluetoothGattService.SERVICE_TYPE_PRIMARY))
                shadowOf(gatt).notifyConnection(address)
            }
            // Flags; service data 0xFFF6: opcode 0, discriminator (LE), vendor, product, flags
            val record = byteArrayOf(2, 1, 6, 11, 0x16, 0xF6.toByte(), 0xFF.toByte(), 0,
                discriminator.toByte(), (discriminator shr 8).toByte(), 0x17, 0x12, 1, 1, 0)
            // Each device joins the scanner's results with RSSI -50. The discriminator was written
            // low byte first, so 0xA13 becomes 0x13 and then 0x0A.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0))
        }
        // Connecting returns a connection ID, which AndroidBleManager maps back to the connected
        // device.
        val client = ChipClient.getInstance(m.host.app)
        val connected = { discriminator: Int, isShort: Boolean ->
            val id = runBlocking { client.awaitConnectDeviceUsingBLE(discriminator, isShort) }
            AndroidBleManager.getConnection(id).device.address
        }
        // A full discriminator matches one device exactly: 0xA12 and not its neighbour 0xA13.
        assertEquals("00:00:00:00:0A:12", connected(0xA12, false))
        // A short discriminator compares only the top four bits: 0x5C3 shifted right by 8 is 0x5,
        // which only that device matches.
        assertEquals("00:00:00:00:05:C3", connected(0x5, true))
    }

    // ---- rules and error paths

    @Test fun missingArgumentsOrNoMapAreParameterErrors() {
        // Each entry either lacks a required key or is not a map at all.
        val calls = listOf("initialize" to "not a map",
            "initialize" to mapOf<String, Any>("fabricId" to 1, "controllerNodeId" to 1),
            "parseQRCode" to none, "parseManualSetupCode" to none,
            "commissionDevice" to mapOf("nodeId" to 1), "openCommissionFlow" to none,
            "getDiscoveredDevice" to none, "unpairDevice" to none,
            "continueCommissioning" to mapOf("nodeId" to MatterHost.nodeId()), "updateCommissioningNetworkCredentials" to none)
        // The method name is the assertion message, so a failure names the call.
        for ((method, args) in calls) assertEquals(method, parameterError, m.call(method, args).out)
        // Refused calls send no events.
        assertEquals(emptyList<String>(), eventNames())
    }

    @Test fun commissioningCallsNeedARunningController() {
        // Stops the controller first; each call below would otherwise be valid.
        m.call("stopRunning")
        val id = MatterHost.nodeId()
        val calls = listOf("commissionDevice" to mapOf("onboardingPayload" to MatterHost.newDevice(), "nodeId" to id),
            "openCommissionFlow" to mapOf("nodeId" to id), "discoverCommissionableNodes" to none,
            "getDiscoveredDevice" to mapOf("idx" to 0), "unpairDevice" to mapOf("nodeId" to id),
            "continueCommissioning" to mapOf("nodeId" to id, "ignoreAttestationFailure" to true),
            "updateCommissioningNetworkCredentials" to mapOf("wifiCredentials" to wifi))
        for ((method, args) in calls) assertEquals(method, notRunning, m.call(method, args).out)
    }

    @Test fun commissioningStateGuardsTheCalls() {
        val id = MatterHost.nodeId()
        val noDevice = "-300 no commissioning device found"
        // With nothing commissioning, continuing or updating has no device to act on.
        assertEquals(noDevice, m.call("continueCommissioning", mapOf("nodeId" to id, "ignoreAttestationFailure" to true)).out)
        assertEquals(noDevice, update("wifiCredentials" to wifi))
        startCommission(MatterHost.newDevice(), id)
        m.awaitEvent("onNeedNetworkCredentials")
        val busy = "-100 commission is in progress"
        // While a commissioning waits for credentials, a second start of either kind is refused as
        // busy.
        assertEquals(busy, startCommission(MatterHost.newDevice(), MatterHost.nodeId(), "wifiCredentials" to wifi).out)
        assertEquals(busy, m.call("openCommissionFlow", mapOf("nodeId" to MatterHost.nodeId())).out)
        assertEquals(notRunning, m.call("discoverCommissionableNodes").out) // the commissioning holds the controller
    }

    @Test fun badPayloadsAreRefused() {
        val badQr = "MT:0S8A0U.R02QQ7H5WQ0!"
        val badManual = "23982115067" // wrong check digit
        val parser = OnboardingPayloadParser()
        // The expected text is the parser's own exception message, prefixed with -300.
        assertEquals("-300 " + runCatching { parser.parseQrCode(badQr) }.exceptionOrNull()!!.message,
            m.call("parseQRCode", mapOf("QRCode" to badQr)).out)
        assertEquals("-300 " + runCatching { parser.parseManualPairingCode(badManual, false) }.exceptionOrNull()!!.message,
            m.call("parseManualSetupCode", mapOf("manualSetupCode" to badManual)).out)
        val id = MatterHost.nodeId()
        // The call still answers null; the bad payload fails later as onPairError for that node.
        assertEquals(null, startCommission(badQr, id, "wifiCredentials" to wifi).out)
        assertEquals(listOf(id, "-300"), (m.awaitEvent("onPairError") as Map<*, *>).let { listOf(it["nodeId"], it["errorCode"]) })
        // A pairing error also restarts the controller, and the test waits for that before
        // checking the order.
        m.awaitEvent("onChipDeviceControllerRestart")
        assertEquals(listOf("onPairError", "onChipDeviceControllerShutdown", "onChipDeviceControllerRestart"), eventNames())
    }

    @Test fun recommissioningMovesTheDeviceFromItsOldFabricEntry() {
        val old = MatterHost.nodeId()
        m.commission(MatterHost.newDevice(), old)
        // openWindow answers a map holding a manual setup code for the paired device.
        val code = (m.openWindow(old, 1700) as Map<*, *>)["manualSetupCode"] as String
        val new = MatterHost.nodeId()
        assertEquals(mapOf("nodeId" to new), m.commission(code, new)) // the same fabric's entry is removed first
        // Only the new node ID reaches the device afterwards.
        assertEquals(listOf(1), m.readFabrics(new))
        assertTrue(m.readFabrics(old).toString().startsWith("-300 "))
    }

    @Test fun networkCredentialsRules() {
        // Wi-Fi wins over Thread: a bad dataset beside it does not matter
        val a = MatterHost.nodeId()
        startCommission(MatterHost.newDevice(), a, "wifiCredentials" to wifi, "threadCredentials" to thread(xpan = "0011"))
        assertEquals(mapOf("nodeId" to a), m.awaitEvent("onPairSuccess"))
        // Wi-Fi was enough, so the device never asked for credentials.
        assertEquals(0, m.events("onNeedNetworkCredentials").size)
        // Wi-Fi without its password is no credentials: the device asks for them
        val b = MatterHost.nodeId()
        startCommission(MatterHost.newDevice(), b, "wifiCredentials" to mapOf("ssid" to "HomeNet"))
        m.awaitEvent("onNeedNetworkCredentials")
        // A password without an SSID, a 7-byte extended PAN ID and a 15-byte key are each
        // parameter errors, and the commissioning keeps waiting.
        assertEquals(parameterError, update("wifiCredentials" to mapOf("pwd" to "secret-password")))
        assertEquals(parameterError, update("threadCredentials" to thread(xpan = "00:11:22:33:44:55:66")))
        assertEquals(parameterError, update("threadCredentials" to thread(key = "00112233445566778899aabbccddee")))
        // the dataset built from channel, PAN ID, extended PAN ID (':' removed) and key is one the device takes
        assertEquals(null, update("threadCredentials" to thread()))
        // This is the second success overall, since node a's came first.
        assertEquals(mapOf("nodeId" to b), m.awaitEvent("onPairSuccess", 2))
    }

    @Test fun commissionScreenCancelEndsWithoutRestartFailureRestarts() {
        val a = MatterHost.nodeId()
        m.call("openCommissionFlow", mapOf("nodeId" to a))
        // The result arrives on request code 100000. RESULT_CANCELED ends the flow with error code
        // "0" and no controller restart.
        m.host.activityResult(100000, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("nodeId" to a, "errorCode" to "0", "errorMessage" to "commission failed with code: 0"),
            m.awaitEvent("onPairError"))
        val b = MatterHost.nodeId()
        assertEquals(null, m.call("openCommissionFlow", mapOf("nodeId" to b)).out) // the cancel ended the first
        // RESULT_FIRST_USER (1) gives error code "1" and, unlike a cancel, restarts the
        // controller.
        m.host.activityResult(100000, Activity.RESULT_FIRST_USER, null)
        assertEquals(mapOf("nodeId" to b, "errorCode" to "1", "errorMessage" to "commission failed with code: 1"),
            m.awaitEvent("onPairError", 2))
        m.awaitEvent("onChipDeviceControllerRestart")
        // Only one shutdown and restart pair follows the two errors, and it belongs to the second.
        assertEquals(listOf("onPairError", "onPairError", "onChipDeviceControllerShutdown", "onChipDeviceControllerRestart"), eventNames())
    }
}
