/*
 * Runs the plugin's device methods against simulated devices through MatterHost, the way Dart
 * would call them. Each test commissions a fresh node with device(), drives it with call, write,
 * invoke, subscribe or ota, and then checks the effect by reading attributes back through
 * readPath. Replies are compared in the form Reply.out gives them: null for success, "<code>
 * <message>" for an error. The only state is m, and the simulated devices outlive a test, so every
 * test works with fresh node ids and fresh QR codes. Events the plugin sends to Dart are counted
 * with awaitEvent and events, and those counts cover everything the host has seen.
 */
package com.miritor.flutter_matter_tool

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Controlling a commissioned device, reading and subscribing, fabrics, windows, OTA. */
@RunWith(RobolectricTestRunner::class)
class MatterDeviceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and its own event
     * list.
     */
    private val m = MatterHost()

    /** A fresh device commissioned on [fabric] (a fresh one unless given); its node id. */
    private fun device(fabric: Long = MatterHost.nodeId()): Long {
        // Selects the fabric the controller works on before commissioning, so the node joins that
        // fabric.
        m.initialize(fabric)
        val node = MatterHost.nodeId()
        // commission answers the last outcome event, and a success carries only the node id, so an
        // onPairError payload fails the test here.
        assertEquals(mapOf("nodeId" to node), m.commission(MatterHost.newDevice(), node))
        return node
    }

    /**
     * Every device call targets endpoint 1 unless args says otherwise: the right-hand map wins in
     * the sum, so "endpoint" to 9 or to null replaces it.
     */
    private fun call(method: String, node: Long, vararg args: Pair<String, Any?>) =
        m.call(method, mapOf<String, Any?>("nodeId" to node, "endpoint" to 1) + args).out

    /**
     * node is a Number so that a test can pass an Int id, as Flutter's codec would.
     */
    private fun read(node: Number, vararg paths: Map<String, Any>, filtered: Boolean = true) = m.call("readPath",
        mapOf<String, Any?>("nodeId" to node, "pathList" to paths.toList(), "isFabricFiltered" to filtered, "imTimeoutMs" to 0)).out

    /**
     * An absent id is left out of the map rather than set to null, and that level then acts as a
     * wildcard; for example, path(0, 0x28) reads all of cluster 0x28 on endpoint 0.
     */
    private fun path(endpoint: Int, cluster: Int? = null, attribute: Int? = null) = listOfNotNull("endpoint" to endpoint,
        cluster?.let { "clusterId" to it }, attribute?.let { "attributeId" to it }).toMap()

    /** The value under those keys of nested maps. */
    private fun Any?.at(vararg keys: Any): Any? = keys.fold(this) { value, key -> (value as Map<*, *>)[key] }

    /** Every attribute of the endpoint by name, as readPath answers it. */
    private fun states(node: Long, endpoint: Int = 1) = (read(node, path(endpoint)).at(endpoint) as Map<*, *>).values
        .flatMap { (it.at("attributeStates") as Map<*, *>).entries }.associate { it.key to it.value }

    /**
     * Answers the named attributes of endpoint 1 in the order given, with null for a missing name;
     * states(n, 0) picks the other overload, because 0 is an Int endpoint.
     */
    private fun states(node: Long, vararg names: String) = states(node).let { s -> names.map { s[it] } }

    /**
     * Wraps the value as a map of type and value, the shape writeAttribute takes; a null type or
     * value is passed on as it is.
     */
    private fun write(node: Long, cluster: Int, attribute: Int, type: String?, value: Any?, endpoint: Int = 1) = call("writeAttribute",
        node, "endpoint" to endpoint, "clusterId" to cluster, "attributeId" to attribute, "value" to mapOf("type" to type, "value" to value))

    /**
     * Always sends cluster 3 (Identify) command 0, and the device stores that command's field 0 as
     * IdentifyTime, so IdentifyTime shows what number a value map put in field 0.
     */
    private fun invoke(node: Long, value: Map<String, Any?>?, endpoint: Int = 1) =
        call("invokeCommand", node, "endpoint" to endpoint, "clusterId" to 3, "commandId" to 0, "value" to value)

    /**
     * Gives no path list, and the subscription test shows that the first report then holds every
     * endpoint.
     */
    private fun subscribe(node: Number) = m.call("subscribe", mapOf<String, Any?>("nodeId" to node, "isFabricFiltered" to true,
        "minInterval" to 0, "maxInterval" to 10, "keepSubscriptions" to false, "isUrgent" to false, "imTimeoutMs" to 0)).out

    /** Commissions the device behind [code] on [fabric] as a fresh node; its node id there. */
    private fun joinWith(code: Any?, fabric: Long): Long {
        m.initialize(fabric)
        val node = MatterHost.nodeId()
        // code is Any? because it comes out of an openWindow result map; a null or non-text code
        // fails this cast.
        assertEquals(mapOf("nodeId" to node), m.commission(code as String, node))
        return node
    }

    /**
     * softwareVersionString is derived from the version, so 7 gives "7.0". otaIsBusy passes a
     * waitMs of 0 and reads that Reply's out only later, after the second call.
     */
    private fun ota(node: Number, image: String, version: Int, waitMs: Long = 2000, vararg args: Pair<String, Any?>) = m.call("startOTA",
        mapOf<String, Any?>("nodeId" to node, "imagePath" to image, "softwareVersion" to version, "softwareVersionString" to "$version.0") + args, waitMs)

    /**
     * The bytes count up 0, 1, 2 and wrap at 256, so a given size always gives the same content;
     * deleteOnExit removes the file when the JVM ends.
     */
    private fun image(size: Int) = File.createTempFile("ota", ".bin").apply { deleteOnExit(); writeBytes(ByteArray(size) { it.toByte() }) }

    // ---- one test per job

    @Test fun onOffAndStartUpOnOffChangeTheDevice() { // 26
        val n = device()
        assertEquals(null, call("on", n))
        assertEquals(true, states(n)["OnOff"])
        assertEquals(null, call("off", n))
        assertEquals(false, states(n)["OnOff"])
        // Readbacks through readPath come as Long, hence 2L for the value 2 (Toggle).
        assertEquals(null, call("writeStartupOnOff", n, "value" to 2))
        assertEquals(2L, states(n)["StartUpOnOff"])
        assertEquals(null, call("writeStartupOnOff", n)) // value is optional: null, read back as a TLV null
        // filterKeys is used because a plain lookup would also give null if the key were missing;
        // this form checks that the key is present with a null value.
        assertEquals(mapOf("StartUpOnOff" to null), states(n).filterKeys { it == "StartUpOnOff" })
    }

    @Test fun lightCommandsMoveLevelColourAndTemperature() { // 27
        val n = device()
        assertEquals(null, call("moveToLevel", n, "level" to 128)) // transitionTime defaults to 0
        assertEquals(null, call("moveToHueAndSaturation", n, "hue" to 100, "saturation" to 200, "transitionTime" to 0))
        assertEquals(null, call("moveToColorTemperature", n, "colorTemperatureMireds" to 300, "transitionTime" to 0))
        // OnOff reads true even though only the level was set, because the level is moved with its
        // on/off form.
        assertEquals(listOf(128L, true, 100L, 200L, 300L),
            states(n, "CurrentLevel", "OnOff", "CurrentHue", "CurrentSaturation", "ColorTemperatureMireds"))
    }

    @Test fun windowCoveringMovesWithPlainAndTimedCommands() { // 28
        val n = device()
        // Adding timed makes a call use the timed form, so each command is tried both plain and
        // timed.
        val timed = "timedInvokeTimeoutMs" to 1000
        // Writes CurrentPositionLiftPercent100ths (cluster 0x102, attribute 0x0E) as a uint16,
        // which gives stopMotion a position to stop at.
        val current = { lift: Int -> assertEquals(null, write(n, 0x102, 0x0E, "uint16", lift)) }
        listOf(
            Triple("goToLiftPercentage", listOf("value" to 5000), listOf(5000L, 0L)),
            Triple("goToLiftPercentage", listOf("value" to 6000, timed), listOf(6000L, 0L)),
            Triple("goToTiltPercentage", listOf("value" to 2500), listOf(6000L, 2500L)),
            Triple("goToTiltPercentage", listOf("value" to 3500, timed), listOf(6000L, 3500L)),
            Triple("downOrClose", listOf(), listOf(10000L, 10000L)),
            Triple("upOrOpen", listOf(), listOf(0L, 0L)),
            Triple("downOrClose", listOf(timed), listOf(10000L, 10000L)),
            Triple("upOrOpen", listOf(timed), listOf(0L, 0L)),
        ).forEach { (method, args, targets) ->
            assertEquals(method, null, call(method, n, *args.toTypedArray()))
            // Targets are in 100ths of a percent: downOrClose sets both to 10000 and upOrOpen sets
            // both to 0. A lift command leaves tilt alone and a tilt command leaves lift alone;
            // for example, 6000 holds through both tilt moves.
            assertEquals(method, targets, states(n, "TargetPositionLiftPercent100ths", "TargetPositionTiltPercent100ths"))
        }
        // stopMotion stops where the covering is: the target takes the current position
        current(777)
        assertEquals(null, call("stopMotion", n))
        assertEquals(777L, states(n)["TargetPositionLiftPercent100ths"])
        current(888)
        assertEquals(null, call("stopMotion", n, timed))
        assertEquals(888L, states(n)["TargetPositionLiftPercent100ths"])
    }

    @Test fun identifySetsIdentifyTime() { // 29
        val n = device()
        assertEquals(null, call("identify", n, "identifyTime" to 10))
        assertEquals(10L, states(n)["IdentifyTime"])
    }

    @Test fun userLabelsAreStoredAsAList() { // 30
        val n = device()
        assertEquals(null, call("writeUserLabelLabelList", n, "labelList" to listOf(mapOf("label" to "room", "value" to "kitchen"))))
        // Each label struct comes back keyed by its context tags as text, with "0" the label and
        // "1" the value.
        assertEquals(listOf(mapOf("0" to "room", "1" to "kitchen")), states(n)["LabelList"])
    }

    @Test fun writeAttributeStoresTheValue() { // 31
        val n = device()
        // NodeLabel is attribute 5 of Basic Information (0x28) on endpoint 0, which is why states
        // reads endpoint 0 here.
        assertEquals(null, write(n, 0x28, 5, "string", "Kitchen light", endpoint = 0))
        assertEquals("Kitchen light", states(n, 0)["NodeLabel"])
        // An extra timeoutMs is accepted, and the write still lands.
        assertEquals(null, call("writeAttribute", n, "endpoint" to 0, "clusterId" to 0x28, "attributeId" to 5, "timeoutMs" to 1000,
            "value" to mapOf("type" to "string", "value" to "Hall")))
        assertEquals("Hall", states(n, 0)["NodeLabel"])
    }

    @Test fun invokeCommandSendsTheCommandFields() { // 32: Identify's command 0 takes field 0 as IdentifyTime
        val n = device()
        assertEquals(null, invoke(n, mapOf("type" to "changeToMode", "mode" to 7)))
        assertEquals(7L, states(n)["IdentifyTime"])
    }

    @Test fun readPathAnswersByEndpointClusterAndAttributeName() { // 33
        val n = device()
        call("on", n)
        // The answer nests the Int endpoint, then the cluster name, then attributeStates keyed by
        // attribute name.
        assertEquals(mapOf(1 to mapOf("OnOff" to mapOf("attributeStates" to mapOf("OnOff" to true)))), read(n, path(1, 6, 0)))
    }

    @Test fun subscriptionReportsChangesUntilShutDownAndLosesTheDeviceOnUnpair() { // 34
        val n = device()
        assertEquals(null, subscribe(n))
        assertEquals(n, m.awaitEvent("onSubscriptionEstablished").at("nodeId"))
        assertEquals(setOf(0, 1), (m.awaitEvent("onReport").at("value") as Map<*, *>).keys) // every attribute of the device
        call("on", n)
        // The second report holds only the attribute that changed, not the whole device.
        assertEquals(mapOf("nodeId" to n, "value" to mapOf(1 to mapOf("OnOff" to mapOf("attributeStates" to mapOf("OnOff" to true))))),
            m.awaitEvent("onReport", 2))
        assertEquals(null, m.call("shutdownSubscriptions", mapOf<String, Any?>("nodeId" to n)).out)
        call("off", n)
        // Idling gives any report from the off time to arrive; a count still at 2 shows that a
        // shut-down subscription reports nothing.
        m.host.idle(300)
        assertEquals(2, m.events("onReport").size)
        subscribe(n)
        // The new subscription's establishment is the second such event this host has seen.
        m.awaitEvent("onSubscriptionEstablished", 2)
        assertEquals(null, m.call("unpairDevice", mapOf<String, Any?>("nodeId" to n)).out)
        // Unpairing removes the device from under the live subscription, and the plugin reports
        // that as a resubscription attempt.
        assertEquals(mapOf("nodeId" to n), m.awaitEvent("onResubscriptionAttemptCallback"))
    }

    @Test fun fabricsListTheCurrentOneLastAndOneCanBeRemoved() { // 35
        val fabric = MatterHost.nodeId()
        val n = device(fabric)
        val second = MatterHost.nodeId()
        // The window's manual code commissions the same device on the second fabric, which leaves
        // the controller on that fabric.
        joinWith((m.openWindow(n, 3000) as Map<*, *>)["manualSetupCode"], second)
        // Back on the first fabric, readFabrics lists the second fabric's index 2 first and the
        // current fabric's index 1 last.
        m.initialize(fabric)
        assertEquals(listOf(2, 1), m.readFabrics(n))
        // the Fabrics attribute, filtered to this fabric or not
        val fabrics = { filtered: Boolean ->
            read(n, path(0, 0x3E, 1), filtered = filtered).at(0, "OperationalCredentials", "attributeStates", "Fabrics") as List<*>
        }
        // Unfiltered, the attribute holds both fabrics; fabric-filtered, it holds only the
        // accessing fabric's entry.
        assertEquals(listOf(2, 1), listOf(fabrics(false).size, fabrics(true).size))
        assertEquals("-300 Remove fabric failed", call("removeFabric", n, "fabricIndex" to 9)) // the device refuses
        // Removing index 2 leaves only the first fabric, index 1.
        assertEquals(null, call("removeFabric", n, "fabricIndex" to 2))
        assertEquals(listOf(1), m.readFabrics(n))
    }

    @Test fun pairingWindowCodesCommissionTheSameDeviceOnASecondFabric() { // 36
        val n = device()
        val first = m.openWindow(n, 3000) as Map<*, *>
        // WindowStatus reads 1 while the window opened above is open.
        assertEquals(1L, states(n, 0)["WindowStatus"])
        val second = m.openWindow(n, 3001) as Map<*, *> // the open window is revoked, a new one opened
        assertNotEquals(first["manualSetupCode"], second["manualSetupCode"])
        // Parsing the new QR code gives back the discriminator that was passed to openWindow.
        assertEquals(3001, m.call("parseQRCode", mapOf("QRCode" to second["qrCode"])).value.at("discriminator"))
        val other = joinWith(second["manualSetupCode"], MatterHost.nodeId())
        // androidShared takes a path that needs Google Play services, and here it fails with -100.
        assertEquals("-100 Google Play services is not available", m.openWindow(other, 3002, "androidShared" to true))
    }

    @Test fun otaSendsTheImageAndTheDeviceRunsTheNewVersion() { // 37
        val n = device()
        assertEquals(null, ota(n, image(3000).path, 7).out)
        assertEquals(mapOf("nodeId" to n), m.awaitEvent("onOTASuccess"))
        // The image is 3000 bytes, and 34 is one 1024-byte block of 3000 as a whole percentage.
        assertEquals(listOf(0, 34, 100), m.events("onOTAProgress").map { it.at("value") }) // 1024-byte blocks
        // The device takes on both the version and the derived string from the OTA request.
        assertEquals(listOf(7L, "7.0"), states(n, 0).let { listOf(it["SoftwareVersion"], it["SoftwareVersionString"]) })
    }

    // ---- rules and error paths

    @Test fun nodeIdsThatArriveAsIntReachTheDevice() { // Flutter's codec sends ids below 2^31 as Int
        m.initialize(MatterHost.nodeId())
        // The mapOf<String, Any> typing keeps nodeId 5 an Int. With this vendor id, commissioning
        // stops at onDeviceAttestation until continueCommissioning, which here ignores the
        // failure.
        m.call("commissionDevice", mapOf<String, Any>("onboardingPayload" to MatterHost.newDevice(vendorId = 0xFFF1), "nodeId" to 5,
            "wifiCredentials" to m.wifi))
        m.awaitEvent("onDeviceAttestation")
        assertEquals(null, m.call("continueCommissioning", mapOf("nodeId" to 5, "ignoreAttestationFailure" to true)).out)
        // The id comes back as a Long, although it was sent as an Int.
        assertEquals(mapOf("nodeId" to 5L), m.awaitEvent("onPairSuccess"))
        assertEquals(null, subscribe(5))
        assertEquals(5L, m.awaitEvent("onSubscriptionEstablished").at("nodeId"))
        assertEquals(null, ota(5, image(10).path, 2).out)
        m.awaitEvent("onOTASuccess")
        // SoftwareVersion is attribute 9 of Basic Information (0x28); the value 2 shows that the
        // OTA reached node 5.
        assertEquals(2L, read(5, path(0, 0x28, 9)).at(0, "BasicInformation", "attributeStates", "SoftwareVersion"))
    }

    @Test fun commandFailuresAnswerTheirErrors() {
        val n = device()
        val unknown = MatterHost.nodeId()
        assertEquals("-300 Unable to get connected device with nodeId $unknown", call("on", unknown))
        // Endpoint 9 does not exist on the simulated device, so the command fails.
        assertEquals("-300 failed to turn on device", call("on", n, "endpoint" to 9))
        assertEquals("-300 failed to turn off device", call("off", n, "endpoint" to 9))
        assertEquals("-300 Set start up on/off failed", call("writeStartupOnOff", n, "value" to 3))
        // A null endpoint gives -200, the bad-parameter code, not the -300 of a failed device
        // operation.
        assertEquals("-200 one or more parameters are wrong", call("on", n, "endpoint" to null))
        // out of range for the device: its status comes back as the message
        for ((method, args) in listOf("moveToLevel" to listOf("level" to 300),
            "moveToHueAndSaturation" to listOf("hue" to 255, "saturation" to 0, "transitionTime" to 0),
            "moveToColorTemperature" to listOf("colorTemperatureMireds" to 70000, "transitionTime" to 0))) {
            // The check uses startsWith because the message continues after the status name.
            assertTrue(method, call(method, n, *args.toTypedArray()).toString().startsWith("-300 ConstraintError"))
        }
        // Without transitionTime, moveToHueAndSaturation is missing a parameter, unlike
        // moveToLevel, where it defaults to 0.
        assertEquals("-200 one or more parameters are wrong", call("moveToHueAndSaturation", n, "hue" to 1, "saturation" to 1))
        assertTrue(call("identify", n, "endpoint" to 9, "identifyTime" to 5).toString().startsWith("-300 UnsupportedEndpoint"))
        for (method in listOf("goToLiftPercentage", "goToTiltPercentage", "upOrOpen", "downOrClose", "stopMotion")) {
            for (timed in listOf(null, 1000)) {
                // A timed value of null selects the plain form and 1000 the timed one; both fail
                // the same way on the missing endpoint.
                assertEquals("$method $timed", "-300 Control failed",
                    call(method, n, "endpoint" to 9, "value" to 50, "timedInvokeTimeoutMs" to timed))
            }
        }
        // None of the failed calls changed the device: level, OnOff and the lift target still hold
        // their starting values.
        assertEquals(listOf(0L, false, 0L), states(n, "CurrentLevel", "OnOff", "TargetPositionLiftPercent100ths"))
    }

    @Test fun writeAttributeTypesAreTruncatedAsWritten() {
        val n = device()
        // Each triple is a type, a cluster-to-attribute pair and a value, in the same order as the
        // attribute names read below.
        listOf(Triple("uint8", 3 to 0, 300), Triple("enum8", 6 to 0x4003, -1), Triple("map8", 8 to 0, 258),
            Triple("uint16", 0x300 to 0, 70000), Triple("sint16", 0x300 to 1, 40000), Triple("uint32", 0x300 to 7, -1),
            Triple("bool", 6 to 0, true)).forEach { (type, at, value) ->
            assertEquals(type, null, write(n, at.first, at.second, type, value))
        }
        // Each value is cut to its type's width: 300 in uint8 gives 300 − 256 = 44. In 8 bits, −1
        // becomes 255 and 258 becomes 2. 70000 in uint16 gives 70000 − 65536 = 4464, 40000 in
        // sint16 gives 40000 − 65536 = −25536, and −1 in uint32 gives 4294967295.
        assertEquals(listOf(44L, 255L, 2L, 4464L, -25536L, 4294967295L, true), states(n, "IdentifyTime",
            "StartUpOnOff", "CurrentLevel", "CurrentHue", "CurrentSaturation", "ColorTemperatureMireds", "OnOff"))
        val bad = "-200 one or more parameters are wrong"
        // Rejected as bad parameters: an unknown type, a null value, a null type, and (two lines
        // down) no value map at all.
        assertEquals(bad, write(n, 3, 0, "float", 1))
        assertEquals(bad, write(n, 3, 0, "uint8", null))
        assertEquals(bad, write(n, 3, 0, null, 1))
        assertEquals(bad, call("writeAttribute", n, "clusterId" to 3, "attributeId" to 0))
        assertEquals("136 Write attribute failed.", write(n, 0x3C, 0, "uint8", 1, endpoint = 0)) // WindowStatus: UnsupportedWrite
        // IdentifyTime is still 44, so none of the refused writes landed.
        assertEquals(44L, states(n)["IdentifyTime"])
    }

    @Test fun invokeCommandTypesBuildTheirFields() {
        val n = device()
        // Answers the invoke's error if there is one; otherwise it answers the IdentifyTime that
        // the command's field 0 left behind.
        val identifyTime = { value: Map<String, Any?> -> invoke(n, value) ?: states(n)["IdentifyTime"] }
        // The 16-bit cut turns 70001 into 70001 − 65536 = 4465.
        assertEquals(4465L, identifyTime(mapOf("type" to "DeleteZigbee", "endpoint" to 70001))) // field 0 is 16 bits
        assertEquals(11L, identifyTime(mapOf("type" to "OpenOrCloseZigbee", "duration" to 11)))
        assertEquals(12L, identifyTime(mapOf("type" to "ChangeNetworkChannel", "channel" to 12)))
        assertEquals(13L, identifyTime(mapOf("type" to "deleteGroup", "groupId" to 13)))
        assertEquals(14L, identifyTime(mapOf("type" to "groupAdd", "groupId" to 14, "endpoints" to listOf(1, 2))))
        // An empty endpoints list is accepted.
        assertEquals(15L, identifyTime(mapOf("type" to "groupDel", "groupId" to 15, "endpoints" to listOf<Int>())))
        // field 0 a null, and a structure: the device finds no number there (InvalidCommand)
        assertEquals("133 Invoke command failed.", invoke(n, mapOf("type" to "resetSummationDelivered")))
        assertEquals("133 Invoke command failed.", invoke(n, mapOf("type" to "addGroup", "groupInfo" to
            mapOf("groupId" to 1, "endpoints" to listOf(1), "groupName" to "g", "groupType" to 0))))
        val bad = "-200 one or more parameters are wrong"
        // Bad parameters: no value, an unknown type, or a known type without its required fields.
        for (value in listOf(null, mapOf("type" to "noSuchType"), mapOf("type" to "changeToMode"),
            mapOf("type" to "groupAdd", "groupId" to 1), mapOf("type" to "addGroup", "groupInfo" to mapOf("groupId" to 1)))) {
            assertEquals("$value", bad, invoke(n, value))
        }
        // The code here is the device's status number, 127 (0x7F, UnsupportedEndpoint), not -300.
        assertEquals("127 Invoke command failed.", invoke(n, mapOf("type" to "changeToMode", "mode" to 1), endpoint = 9))
        // 15 comes from groupDel, the last invoke that succeeded.
        assertEquals(15L, states(n)["IdentifyTime"])
    }

    @Test fun labelListParsingSkipsNonMapsAndRejectsBadLists() {
        val n = device()
        val labels = { list: Any -> call("writeUserLabelLabelList", n, "labelList" to list) }
        // "note" and 7 are not maps, so they are skipped and two labels are stored.
        assertEquals(null, labels(listOf(mapOf("label" to "a", "value" to "1"), "note", 7, mapOf("label" to "b", "value" to "2"))))
        val stored = listOf(mapOf("0" to "a", "1" to "1"), mapOf("0" to "b", "1" to "2"))
        assertEquals(stored, states(n)["LabelList"])
        val bad = "-200 one or more parameters are wrong"
        // A list is refused as a whole, even when its first entry is good, if it is empty, not a
        // list, or holds a map whose label is not text.
        for (list in listOf(listOf<Any>(), "not a list", listOf(mapOf("label" to "c", "value" to "3"), mapOf("label" to 5, "value" to "x")))) {
            assertEquals("$list", bad, labels(list))
        }
        // Five labels are more than the four the device takes, and the failure comes back as
        // ConstraintError.
        assertTrue((labels(List(5) { mapOf("label" to "l$it", "value" to "v") }) as String).startsWith("-300 ConstraintError"))
        // The failed writes left the two earlier labels in place.
        assertEquals(stored, states(n)["LabelList"])
    }

    @Test fun readPathWildcardsAndMissingPaths() {
        val n = device()
        // a path without attributeId reads the whole cluster, without an endpoint every endpoint
        val basic = read(n, path(0, 0x28))
        // Only endpoint 0, and within it only BasicInformation, comes back.
        assertEquals(setOf(0), (basic as Map<*, *>).keys)
        assertEquals(setOf("BasicInformation"), (basic.at(0) as Map<*, *>).keys)
        val onOff = mapOf(1 to mapOf("OnOff" to mapOf("attributeStates" to mapOf("OnOff" to false))))
        // With no endpoint, every endpoint is searched, and only endpoint 1 has OnOff.
        assertEquals(onOff, read(n, mapOf("clusterId" to 6, "attributeId" to 0)))
        assertEquals(setOf(0, 1), (read(n) as Map<*, *>).keys) // no path: everything
        // ids may come as text
        assertEquals(onOff, read(n, mapOf("endpoint" to "1", "clusterId" to "6", "attributeId" to "0")))
        // a concrete path that does not exist: the read still answers with what exists
        assertEquals(onOff, read(n, path(1, 6, 99), path(1, 6, 0), path(7, 6, 0)))
        // When no requested path exists, the answer is an empty map rather than an error.
        assertEquals(emptyMap<Any, Any>(), read(n, path(1, 6, 99)))
    }

    @Test fun otaIsBusyWhileOneRunsAndAMissingImageFails() {
        val n = device()
        // a second startOTA while the first runs: the device has queried the image, the UI thread has not idled
        val first = ota(n, image(5000).path, 3, 0, "endpoint" to 1)
        val end = System.currentTimeMillis() + 5000
        // Polls the log for up to 5 s until the device's image query shows, the point from which
        // the provider answers busy.
        while (ShadowLog.getLogs().none { it.msg.startsWith("handleQueryImage") } && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals("-300 OTA provider is busy", ota(n, image(10).path, 4).out)
        // The first call's reply, read now, is null: it succeeded.
        assertEquals(null, first.out)
        assertEquals(mapOf("nodeId" to n), m.awaitEvent("onOTASuccess"))
        assertEquals(3L, states(n, 0)["SoftwareVersion"])
        // an image that does not exist: the transfer fails with onOTAError, not onOTASuccess
        val missing = File(image(1).parentFile, "missing-${MatterHost.nodeId()}.bin").path
        assertEquals(null, ota(n, missing, 5).out)
        // The transfer fails after startOTA has already answered null.
        assertEquals(mapOf("nodeId" to n, "errorCode" to "-300", "errorMessage" to "File error"), m.awaitEvent("onOTAError"))
        m.host.idle(500)
        // After idling, there is still only the first success, and the version stays 3.
        assertEquals(1, m.events("onOTASuccess").size)
        assertEquals(3L, states(n, 0)["SoftwareVersion"])
    }
}
