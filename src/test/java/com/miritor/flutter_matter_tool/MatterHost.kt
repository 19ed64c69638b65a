/*
 * Drives the plugin through the example's FlutterHost as Dart would. call sends a channel method
 * and waits for its Reply, while the plugin's own calls to Dart pile up as events that events and
 * awaitEvent filter by method name. Tests call initialize to choose a fabric before commission.
 * newDevice and nodeId draw from one counter, so QR codes and node ids never repeat within the
 * JVM.
 */
package com.miritor.flutter_matter_tool

import com.miritor.example.FlutterHost
import com.miritor.example.Reply
import java.util.concurrent.atomic.AtomicInteger
import matter.onboardingpayload.DiscoveryCapability
import matter.onboardingpayload.OnboardingPayload
import matter.onboardingpayload.QRCodeOnboardingPayloadGenerator

/** What Dart gets: the value, "<code> <message>" for an error, "no reply". */
val Reply.out get() = if (!done) "no reply" else code?.let { "$it $message" } ?: value

/**
 * The Matter plugin attached as the example host attaches it. The simulated devices outlive a
 * test, so each test commissions fresh ones made by [newDevice].
 */
class MatterHost {
    /**
     * Whatever FlutterHost passes to its callback is appended here.
     */
    val log = mutableListOf<String>()
    // Maps of arguments are typed mapOf<String, Any>(...): Kotlin would otherwise make an integer
    // literal a Long beside a Long, where the plugin casts to Int.
    val host = FlutterHost { log += it }.apply { attach(FlutterMatterToolPlugin()) }

    fun call(method: String, args: Any? = emptyMap<String, Any?>(), waitMs: Long = 2000) =
        host.call("flutter_matter_tool", method, args, waitMs)

    val wifi = mapOf("ssid" to "HomeNet", "pwd" to "secret-password")

    fun events(method: String) = host.events.filter { it.first == method }.map { it.second }

    /** Waits until the plugin has sent [method] to Dart [count] times; returns the last arguments. */
    fun awaitEvent(method: String, count: Int = 1, ms: Long = 5000): Any? {
        host.idle(ms) { events(method).size >= count }
        // If the count is not reached within ms, getOrNull gives null rather than throwing, and
        // the caller's assertion then fails.
        return events(method).getOrNull(count - 1)
    }

    fun initialize(fabricId: Long = 1) =
        call("initialize", mapOf<String, Any>("fabricId" to fabricId, "controllerVendorId" to 0xFFF1, "controllerNodeId" to 112233))

    /** Commissions [payload] with Wi-Fi credentials and waits for the outcome event. */
    fun commission(payload: String, nodeId: Long): Any? {
        // Counts the outcomes already recorded, because events build up over the host's life; the
        // wait ends as soon as either list grows.
        val before = events("onPairSuccess").size + events("onPairError").size
        call("commissionDevice", mapOf<String, Any>("onboardingPayload" to payload, "nodeId" to nodeId,
            "wifiCredentials" to wifi))
        host.idle(5000) { events("onPairSuccess").size + events("onPairError").size > before }
        return (events("onPairSuccess") + events("onPairError")).last()
    }

    fun readFabrics(nodeId: Long) = call("readFabrics", mapOf("nodeId" to nodeId)).out

    fun openWindow(nodeId: Long, discriminator: Int, vararg args: Pair<String, Any?>) = call("openPairingWindow",
        mapOf<String, Any?>("nodeId" to nodeId, "duration" to 300, "iteration" to 1000, "discriminator" to discriminator) + args).out

    companion object {
        /**
         * Shared by newDevice and nodeId, starting above 100, so no two draws give the same
         * number.
         */
        private val next = AtomicInteger(100)

        /** A QR code for a device no test has seen yet. */
        fun newDevice(vendorId: Int = 0x1217, productId: Int = 0x0101): String {
            val n = next.incrementAndGet()
            // n serves as the discriminator and 20000000 + n as the setup passcode; for example, n
            // = 101 gives discriminator 101 and passcode 20000101.
            val payload = OnboardingPayload(0, vendorId, productId, 0, mutableSetOf(DiscoveryCapability.BLE),
                n, false, 20000000L + n)
            return QRCodeOnboardingPayloadGenerator(payload).payloadBase38Representation()
        }

        /** A node id that arrives as a Long, as the plugin casts it for some methods. */
        fun nodeId() = 0x100000000L + next.incrementAndGet()
    }
}
