// The example host: plays the Flutter engine's part for the plugins under Robolectric, the Android
// host. It attaches plugins as the engine does, hands them method calls, and prints their replies,
// the calls they make to Dart and what the device would show.
package com.miritor.example

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.core.app.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.gms.home.matter.commissioning.CommissioningClient
import com.google.android.gms.home.matter.commissioning.CommissioningRequestMetadata
import com.google.android.gms.home.matter.commissioning.CommissioningResult
import com.google.android.gms.home.matter.commissioning.CommissioningService
import com.google.android.gms.home.matter.common.DeviceDescriptor
import com.google.android.gms.home.matter.common.NetworkLocation
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/**
 * An empty activity that Robolectric can build and drive, and whose lifecycle getLifecycle hands
 * to plugins.
 */
class HostActivity : ComponentActivity()

/** One method call's reply, as Dart would receive it. */
class Reply(private val host: FlutterHost, val method: String) : MethodChannel.Result {
    /**
     * Set once by finish. call and finish poll it to know when to stop waiting.
     */
    var done = false
    /**
     * Stays null after an error or notImplemented, so substitute ignores such replies.
     */
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    private fun finish(line: String) {
        // A second answer throws IllegalStateException, but success or error has already stored
        // its value, code or message by then.
        check(!done) { "$method answered twice" }
        done = true
        host.print("< $method $line")
    }

    override fun success(result: Any?) {
        value = result
        finish("ok ${show(result)}")
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        message = errorMessage
        finish("error $errorCode $errorMessage")
    }

    override fun notImplemented() = finish("notImplemented")
}

/**
 * One object is both the messenger inside each plugin binding and the activity binding. print
 * defaults to println and can be swapped to collect output.
 */
class FlutterHost(val print: (String) -> Unit = ::println) : BinaryMessenger, ActivityPluginBinding {
    /**
     * setup() takes the activity through create, start and resume. The pause and resume directives
     * drive this same controller.
     */
    val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication()
    /** Every call a plugin made to Dart: method name and arguments. */
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Holds replies in call order, including ones never answered. substitute and finish read it.
     */
    val replies = mutableListOf<Reply>()
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    private val intentListeners = mutableListOf<PluginRegistry.NewIntentListener>()
    private val permissionListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    /**
     * Holds identity hashes of notifications already printed. The manager keeps its notifications
     * across idle loops, so each would otherwise print again.
     */
    private val shownNotifications = mutableSetOf<Int>()

    override fun getActivity(): Activity = controller.get()
    override fun getLifecycle(): Lifecycle = controller.get().lifecycle
    override fun addRequestPermissionsResultListener(l: PluginRegistry.RequestPermissionsResultListener) { permissionListeners += l }
    override fun removeRequestPermissionsResultListener(l: PluginRegistry.RequestPermissionsResultListener) { permissionListeners -= l }
    override fun addActivityResultListener(l: PluginRegistry.ActivityResultListener) { resultListeners += l }
    override fun removeActivityResultListener(l: PluginRegistry.ActivityResultListener) { resultListeners -= l }
    override fun addOnNewIntentListener(l: PluginRegistry.NewIntentListener) { intentListeners += l }
    override fun removeOnNewIntentListener(l: PluginRegistry.NewIntentListener) { intentListeners -= l }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        // There is one handler per channel name. A later registration replaces the earlier one,
        // and null removes it.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Calls to Dart are only recorded and printed; nothing answers them.
     */
    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        events += method to arguments
        print("event $channel $method ${show(arguments)}")
    }

    /** Attaches each plugin as the engine does: to the engine, then to the activity. */
    fun attach(vararg plugins: FlutterPlugin) = plugins.forEach {
        // Each plugin gets its own binding that shares the app and this host. Plugins that are not
        // ActivityAware are attached to the engine only.
        it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, this))
        (it as? ActivityAware)?.onAttachedToActivity(this)
    }

    /** Hands the call to the channel's handler and waits up to [waitMs] for its reply. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 2000): Reply {
        print("> $channel $method ${show(arguments)}")
        val reply = Reply(this, method)
        // The reply is listed before dispatch, so finish still reports it if the handler never
        // answers.
        replies += reply
        try {
            // An unknown channel makes getValue throw NoSuchElementException, a RuntimeException.
            // The catch turns it into an "error" reply carrying the map's missing-key message.
            handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            // the engine answers a handler that throws with code "error" and the exception's message
            reply.error("error", e.message, null)
        }
        // This stops waiting once this reply is done. A reply that comes after waitMs is still
        // printed by a later idle.
        idle(waitMs) { reply.done }
        return reply
    }

    /** Runs the main looper for up to [ms], until [until] holds, printing what the device shows. */
    fun idle(ms: Long, until: () -> Boolean = { false }) {
        // The limit is wall-clock time, not the looper's clock, so sleeps add up toward it.
        val end = System.currentTimeMillis() + ms
        do {
            // Runs every task that is due on the paused main looper, including those posted from
            // background threads since the last pass.
            shadowOf(Looper.getMainLooper()).idle()
            showDevice()
            // Because the loop is do-while, even ms = 0 runs one pass and one showDevice before it
            // checks.
            if (until()) return
            // The short sleep lets background threads, such as IO coroutines, progress and post
            // back to the main looper.
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits for what is still pending, then reports each call that never got its reply. */
    fun finish(ms: Long) {
        // Returns as soon as every reply is done, so a finished run does not wait the full time.
        idle(ms) { replies.all { it.done } }
        replies.filterNot { it.done }.forEach { print("< ${it.method} no reply") }
    }

    private fun showDevice() {
        val shadowApp = shadowOf(app)
        while (true) {
            // Started activities are taken from a queue, so each launch is printed once.
            val intent = shadowApp.nextStartedActivity ?: break
            print("started ${intent.action} ${intent.dataString}")
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(manager).allNotifications) {
            if (shownNotifications.add(System.identityHashCode(n))) {
                // These are the platform's Notification.EXTRA_TITLE and EXTRA_TEXT keys.
                print("notification ${n.channelId} ${n.extras.getCharSequence("android.title")} ${n.extras.getCharSequence("android.text")}")
            }
        }
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The listener list is copied first, so a listener that removes itself during delivery
        // causes no ConcurrentModificationException. The same holds for the other deliveries.
        resultListeners.toList().forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    fun newIntent(intent: Intent) {
        intentListeners.toList().forEach { it.onNewIntent(intent) }
    }

    /** Grants or denies what the activity last asked for, then delivers the answer. */
    fun permissionResult(requestCode: Int, granted: Boolean) {
        // The permissions come from the activity's last request, and the request code comes from
        // the directive. If they disagree, listeners get that mismatch.
        val request = shadowOf(getActivity()).lastRequestedPermission
        val permissions = request.requestedPermissions
        // Changing the app's grant state makes later permission checks agree with the result that
        // is delivered.
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        // Every permission gets the same answer, so a partial grant cannot be expressed.
        val results = IntArray(permissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        permissionListeners.toList().forEach { it.onRequestPermissionsResult(requestCode, permissions, results) }
    }

    fun bluetooth(state: Int) {
        // The adapter state is set before the broadcast, so a receiver that queries the adapter
        // sees the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    }

    fun location(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is stamped with the current time and comes from the GPS provider.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    fun wifi(ssid: String, gateway: String) {
        val manager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(manager).setConnectionInfo(info)
        val octets = gateway.split(".").map { it.toInt() }
        shadowOf(manager).setDhcpInfo(DhcpInfo().apply {
            this.gateway = octets[0] or (octets[1] shl 8) or (octets[2] shl 16) or (octets[3] shl 24)
        })
    }

    /**
     * Plays Google Play services after openCommissionFlow: binds the commissioning service that the
     * request names, asks it to commission the device at ip:port, then answers the IntentSender
     * request the activity started with the screen's result: RESULT_OK with the service's token and
     * the name the user gave the device, or RESULT_FIRST_USER on its error.
     */
    fun gmsCommission(ip: String, port: Int, passcode: Long, deviceName: String) {
        // The request code comes from the activity's last startIntentSenderForResult. Without one,
        // the directive fails.
        val requestCode = shadowOf(getActivity()).lastIntentSenderRequest?.requestCode ?: error("no IntentSender started")
        val request = CommissioningClient.lastCommissioningRequest ?: error("no commissioning request")
        val component = request.commissioningService
        // The service class is loaded by the name in the request, and create() runs its onCreate
        // before onBind is called.
        val service = Robolectric.buildService(Class.forName(component.className).asSubclass(Service::class.java)).create().get()
        val descriptor = DeviceDescriptor.builder()
            .setVendorId(request.deviceInfo?.vendorId ?: 0).setProductId(request.deviceInfo?.productId ?: 0).build()
        val task = CommissioningService.fromBinder(service.onBind(Intent().setComponent(component)))
            .requestCommissioning(CommissioningRequestMetadata(descriptor, NetworkLocation(InetAddress.getByName(ip), port), passcode))
        // Allows 30 s while idling the looper, since the service commissions on a background
        // coroutine.
        idle(30000) { task.isComplete }
        if (task.isSuccessful) {
            activityResult(requestCode, Activity.RESULT_OK, CommissioningResult.newResultIntent(task.result, deviceName, descriptor))
        } else {
            // An error gives no data Intent, only the result code.
            activityResult(requestCode, Activity.RESULT_FIRST_USER, null)
        }
    }

    /** A web browser, as a phone has one: it opens http and https links. */
    fun installBrowser() {
        // The names only need to agree between the activity and its filter. No real package has to
        // exist.
        val browser = ComponentName("com.android.browser", "com.android.browser.BrowserActivity")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }
}

/** Arguments as Flutter's codec delivers them: objects become maps, arrays lists. */
fun parseJson(text: String?): Any? = if (text.isNullOrBlank()) null else fromJson(JSONTokener(text).nextValue())

/**
 * JSONObject.NULL becomes null at any depth. Numbers stay the Integer, Long or Double that
 * JSONTokener produced, and map keys keep the order of keys().
 */
private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    else -> value
}

/**
 * Strings are quoted, with backslashes and quotes escaped, and map keys are shown as strings. A
 * byte array prints as hex, so [1, -1] shows as "0x01ff".
 */
fun show(value: Any?): String = when (value) {
    null -> "null"
    is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${show(it.key?.toString())}: ${show(it.value)}" }
    is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
    is ByteArray -> value.joinToString("", "0x") { "%02x".format(it) }
    else -> value.toString()
}
