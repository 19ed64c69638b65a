/*
 * Runs the custom-tool plugin end to end under Robolectric. Each test attaches a fresh plugin to a
 * host, invokes methods over the "flutter_customtool" channel and shapes system state through
 * Robolectric shadows. It then checks the reply, the activities the host saw started, the events
 * sent back or the notifications posted. Replies are read as value, message or error code. The
 * host's log collects lines such as "started <action> <data>" and "< method ok value", and
 * started() clears it, so each assertion sees only the starts since the previous one.
 */
package com.miritor.flutter_customtool

import android.Manifest.permission.*
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter.*
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings.*
import com.miritor.example.FlutterHost
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterCustomtoolPluginTest {
    /**
     * Filled by the host's callback and emptied only by started(); other tests read its last line.
     */
    private val log = mutableListOf<String>()
    private val plugin = FlutterCustomtoolPlugin()
    /**
     * The host receives the log sink when it is built and attaches the plugin immediately, so
     * every test begins with the plugin bound.
     */
    private val host = FlutterHost { log += it }.apply { attach(plugin) }
    private val app = host.app
    /**
     * Both services come from the host's application, so shadowing them changes what the plugin
     * sees.
     */
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * waitMs limits how long the call waits for an answer; passing 0 returns the pending reply at
     * once, so the test can deliver the answer's trigger itself.
     */
    private fun call(method: String, args: Any? = null, waitMs: Long = 2000) =
        host.call("flutter_customtool", method, args, waitMs)
    // "<action> <data>" of what the host saw started (its idle drains Robolectric's list)
    private fun started() = log.filter { it.startsWith("started ") }.map { it.removePrefix("started ") }.also { log.clear() }
    /**
     * Registers an activity in the given package that handles VIEW intents with the market scheme,
     * so the package manager resolves market links to it.
     */
    private fun marketApp(pkg: String) = ComponentName(pkg, "$pkg.Main").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
    }
    /**
     * Order matters: the store assertions below compare answers and started intents position by
     * position.
     */
    private val storeJumps = listOf("jumpToGooglePlay", "downloadRemotePlusApp", "jumpToAppStoreMatter",
        "jumpToQQDownloader", "openOrDownloadAmazonAlexaApp")
    private val icon = android.R.drawable.ic_dialog_info
    /**
     * By default this posts on channel id "general". Both icons are a platform drawable, so they
     * are non-zero resources; a zero icon is an argument error.
     */
    private fun notify(name: String = "General", body: String = "Hi", activity: String = "com.miritor.example.HostActivity") =
        call("sendLocalNotification", mapOf("title" to "T", "body" to body, "mainActivityName" to activity,
            "channelName" to name, "channelId" to "general", "smallIcon" to icon, "largeIcon" to icon))
    private fun posted() = shadowOf(notifications).allNotifications

    /**
     * Expects "Android " followed by the release string of the simulated SDK.
     */
    @Test fun platformVersion() = assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion").value)

    @Test fun wifiSsidAndGateway() {
        host.wifi("HomeNet", "172.16.5.254")
        // getRouteIP answers the gateway address given to the host, not the SSID.
        assertEquals("HomeNet", call("getCurrentWifi").value)
        assertEquals("172.16.5.254", call("getRouteIP").value)
    }

    @Test fun settingsJumpsStartTheirScreens() {
        val jumps = listOf("jumpToWifiSettings", "jumpToBluetoothSettings", "jumpToLocationServiceSettings",
            "jumpToAppSettings", "jumpToNotificationSettings")
        // Four jumps answer true. The notification settings jump answers null yet still starts its
        // screen. Only the app details screen carries data: this app's package URI.
        assertEquals(listOf(true, true, true, true, null), jumps.map { call(it).value })
        assertEquals(listOf("$ACTION_WIFI_SETTINGS null", "$ACTION_BLUETOOTH_SETTINGS null",
            "$ACTION_LOCATION_SOURCE_SETTINGS null", "$ACTION_APPLICATION_DETAILS_SETTINGS package:${app.packageName}",
            "$ACTION_APP_NOTIFICATION_SETTINGS null"), started())
    }

    @Test fun storeJumpsOpenTheInstalledStoreElseTheWebElseAnswerFalse() {
        // With no handler at all, every store jump answers false and starts nothing.
        assertEquals(List(5) { false }, storeJumps.map { call(it).value })
        assertEquals(emptyList<String>(), started())
        host.installBrowser()
        // Once a browser exists, the web fallbacks answer true. jumpToQQDownloader has no web
        // address and stays false, so only four URLs start.
        assertEquals(listOf(true, true, true, false, true), storeJumps.map { call(it).value })
        val web = "${Intent.ACTION_VIEW} https://play.google.com/store/apps/details?id="
        assertEquals(listOf(web + app.packageName, web + "com.thirdreality.remote", web + "com.MiriTor.Matter",
            "${Intent.ACTION_VIEW} https://alexa.amazon.com"), started())
        // With both market handlers installed, every jump answers true and starts a market link,
        // except the last, which still opens its web address. jumpToQQDownloader asks for this
        // app's own id.
        marketApp("com.android.vending")
        marketApp("com.tencent.android.qqdownloader")
        assertEquals(List(5) { true }, storeJumps.map { call(it).value })
        val self = app.packageName
        assertEquals(listOf("market://details?id=$self", "market://details?id=com.thirdreality.remote",
            "market://details?id=com.MiriTor.Matter", "market://details?id=$self", "https://alexa.amazon.com"),
            started().map { it.removePrefix("${Intent.ACTION_VIEW} ") })
    }

    @Test fun alexaInstalled() {
        assertEquals(false, call("amazonAlexaAppInstalled").value)
        // Registering a package under that name is enough for the check to answer true.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.amazon.dee.app" })
        assertEquals(true, call("amazonAlexaAppInstalled").value)
    }

    /**
     * Expects the lowercase 32-digit hex digest of the argument string.
     */
    @Test fun encriptIsMd5Hex() = assertEquals("900150983cd24fb0d6963f7d28e17f72", call("encript", "abc").value)

    private val url = mapOf("url" to "https://example.com")
    private val mail = mapOf("email" to "a@example.com")
    private val phone = mapOf("phone" to "123456")

    @Test fun links() {
        host.installBrowser()
        // A URL whose scheme no activity handles cannot be launched. The others start VIEW, SENDTO
        // with mailto, and DIAL with tel, so the phone call only opens the dialler.
        assertEquals(listOf(true, false, true, true, true), listOf(call("canLaunch", url), call("canLaunch", mapOf("url" to "x:y")),
            call("launch", url), call("mailTo", mail), call("makePhoneCall", phone)).map { it.value })
        assertEquals(listOf("${Intent.ACTION_VIEW} https://example.com", "${Intent.ACTION_SENDTO} mailto:a@example.com",
            "${Intent.ACTION_DIAL} tel:123456"), started())
    }

    @Test fun linksWithoutHandlerAnswerFalse() {
        // Robolectric now fails any start that no activity resolves, so each call reports false
        // instead of throwing.
        shadowOf(app).checkActivities(true)
        assertEquals(List(3) { false }, listOf(call("launch", url), call("mailTo", mail), call("makePhoneCall", phone)).map { it.value })
    }

    @Test fun locationStatusCodes() {
        val methods = listOf("getLocationServiceStatus", "getCoarseLocationPermissionStatus",
            "getFineLocationPermissionStatus", "getBackgroundLocationServiceStatus", "locationServiceEnabled")
        // Nothing granted: every status reads 1, and the location service counts as on.
        assertEquals(listOf(1, 1, 1, 1, true), methods.map { call(it).value })
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // All three permissions granted: every status reads 0.
        assertEquals(listOf(0, 0, 0, 0, true), methods.map { call(it).value })
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // Fine is denied and a rationale is due: the service and fine statuses read 2, while
        // coarse and background keep 0.
        assertEquals(listOf(2, 0, 2, 0, true), methods.map { call(it).value })
        shadowOf(locations).setLocationEnabled(false)
        // With location switched off, the service status reads 4 instead of the permission-based
        // 2, and locationServiceEnabled turns false.
        assertEquals(listOf(4, false), listOf(call(methods[0]).value, call(methods[4]).value))
    }

    @Test fun permissionRequestsAnswerThroughEvents() {
        // Each request method has its own request code. A granted result comes back as an event
        // named after the method with "on" added, value 0; for example,
        // requestFineLocationPermission becomes onRequestFineLocationPermission.
        mapOf("requestLocationService" to 105, "requestBackgroundLocationService" to 106,
            "requestCoarseLocationPermission" to 107, "requestFineLocationPermission" to 108).forEach { (method, code) ->
            call(method)
            assertEquals(code, shadowOf(host.activity).lastRequestedPermission.requestCode)
            host.permissionResult(code, granted = true)
            // idle(0) runs the queued work so the event reaches the host before the check.
            host.idle(0)
            assertEquals("onR" + method.drop(1) to 0, host.events.last())
        }
    }

    @Test fun deniedPermissionEventsTellIfRationaleIsDue() {
        call("requestCoarseLocationPermission")
        // Denied with no rationale due gives 1.
        host.permissionResult(107, granted = false)
        // a cancelled request brings no results; background is denied though fine was granted
        plugin.onRequestPermissionsResult(105, arrayOf(), intArrayOf())
        // 0 and -1 are the platform's granted and denied values; a single denied entry is enough
        // to yield 1.
        plugin.onRequestPermissionsResult(106, arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), intArrayOf(0, -1))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        call("requestFineLocationPermission")
        host.permissionResult(108, granted = false)
        host.idle(0)
        // Events arrive in the order the results were delivered. Only the denied fine request,
        // with a rationale due, gives 2.
        assertEquals(listOf("onRequestCoarseLocationPermission" to 1, "onRequestLocationService" to 1,
            "onRequestBackgroundLocationService" to 1, "onRequestFineLocationPermission" to 2), host.events)
    }

    @Test fun getLocationAnswersTheFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // waitMs 0 leaves the reply pending until a fix arrives.
        val reply = call("getLocation", waitMs = 0)
        host.location(31.25, 121.5)
        // Keeps running queued work for up to 2 s, stopping once the reply is done.
        host.idle(2000) { reply.done }
        // The reply holds the fix's latitude and longitude as doubles.
        assertEquals(mapOf("longitude" to 121.5, "latitude" to 31.25), reply.value)
    }

    @Test fun detachingEndsAPendingGetLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val reply = call("getLocation", waitMs = 0)
        // Detaching from both the activity and the engine must end the pending request: the later
        // fix is ignored, the update listener is gone and the reply fails.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, host))
        host.location(31.25, 121.5)
        host.idle(0)
        assertEquals(listOf<Any>(), shadowOf(locations).locationUpdateListeners)
        assertEquals("Location failed", reply.message)
    }

    @Test fun getLocationErrors() {
        // Each error is reached only after the previous cause is removed: permission, then the
        // location switch, then the providers.
        assertEquals("Require location permission", call("getLocation").message)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(locations).setLocationEnabled(false)
        assertEquals("Location service closed", call("getLocation").message)
        shadowOf(locations).setLocationEnabled(true)
        locations.allProviders.forEach { shadowOf(locations).setProviderEnabled(it, false) }
        assertEquals("Location failed", call("getLocation").message)
    }

    @Test fun getLocationFailsWhenNoFixComesWithin15s() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // 14 s of waiting falls short of the 15 s limit, so the reply is still open; up to 3 s
        // more crosses it.
        val reply = call("getLocation", waitMs = 14000)
        assertEquals(false, reply.done)
        host.idle(3000) { reply.done }
        assertEquals("Location failed", reply.message)
        assertEquals(listOf<Any>(), shadowOf(locations).locationUpdateListeners) // updates stop
    }

    @Test fun saveWritesTheChosenDocument() {
        // waitMs 0 keeps the reply open until the document picker returns.
        val reply = call("saveContentOnAndroidSharedStorage", mapOf("content" to "hello", "fileName" to "note.txt"), 0)
        val picker = shadowOf(host.activity).nextStartedActivityForResult
        // The picker is started for a result with request code 1007 and CREATE_DOCUMENT, with the
        // file name as its title.
        assertEquals("1007 ${Intent.ACTION_CREATE_DOCUMENT} note.txt",
            "${picker.requestCode} ${picker.intent.action} ${picker.intent.getStringExtra(Intent.EXTRA_TITLE)}")
        val file = File.createTempFile("note", ".txt").apply { deleteOnExit() }
        // -1 is RESULT_OK. The data URI says where the content goes, and the reply is that file's
        // path.
        host.activityResult(1007, -1, Intent().setData(Uri.fromFile(file)))
        assertEquals(file.path, reply.value)
        assertEquals("hello", file.readText())
    }

    @Test fun cancelledPickerAnswersNull() {
        call("saveContentOnAndroidSharedStorage", mapOf("content" to "hello", "fileName" to "note.txt"), 0)
        // 0 is RESULT_CANCELED with no data; the call still answers success, with null.
        host.activityResult(1007, 0, null)
        assertEquals("< saveContentOnAndroidSharedStorage ok null", log.last())
    }

    @Test fun containsEmoji() {
        assertEquals(true, call("containsEmoji", "fine \uD83D\uDC4D").value)
        assertEquals(false, call("containsEmoji", "plain text").value)
        // CJK letters, CJK punctuation and an arrow do not count, while a sun symbol does.
        assertEquals(listOf(false, true), listOf("かな、カナ。→「」", "sunny ☀").map { call("containsEmoji", it).value })
    }

    @Test fun enableBluetoothAsksTheSystem() {
        call("enableBluetooth")
        // Only the system's enable request is started; the call's answer is not checked.
        assertEquals(listOf("$ACTION_REQUEST_ENABLE null"), started())
    }

    @Test fun notificationIsPostedOnItsChannel() {
        notify()
        val channel = notifications.getNotificationChannel("general")
        // The channel keeps the given name and is created at high importance; the notification
        // carries the title on that channel id.
        assertEquals("general T General ${NotificationManager.IMPORTANCE_HIGH}",
            posted().single().let { "${it.channelId} ${it.extras.getString("android.title")} ${channel.name} ${channel.importance}" })
    }

    @Test fun notificationChannelIsCreatedOnceAndABadActivityPostsNothing() {
        notify()
        notify("Renamed", "second")
        notify(body = "third", activity = "no.Such")
        // The second call's new name does not rename the existing channel. The bad activity name
        // leaves the third notification unposted, and only the second post remains.
        assertEquals(listOf("General"), notifications.notificationChannels.map { it.name })
        assertEquals("second", posted().single().extras.getString("android.text"))
    }

    @Test fun missingArgumentsAreErrors() {
        // A complete argument map; each failing call below removes or zeroes one entry.
        val good = mapOf("title" to "T", "body" to "B", "mainActivityName" to "x", "channelName" to "n",
            "channelId" to "c", "smallIcon" to 1, "largeIcon" to 1)
        listOf(call("encript"), call("containsEmoji"),
            call("saveContentOnAndroidSharedStorage", mapOf("content" to "hello")),
            call("sendLocalNotification", good - "channelId"),
            call("sendLocalNotification", good + ("smallIcon" to 0))).forEach { assertEquals("-1", it.code) }
        // Failed calls leave no side effect: nothing is posted and nothing is started.
        assertEquals(0, posted().size)
        assertEquals(emptyList<String>(), started())
    }

    @Test fun bluetoothStateMapsToCodesInCallAndEvent() {
        // Each adapter state maps to one code, both in the call's answer and in the event the
        // state change sends.
        mapOf(STATE_OFF to 6, STATE_TURNING_ON to 3, STATE_ON to 4,
            STATE_TURNING_OFF to 5, ERROR to 0).forEach { (state, code) ->
            host.bluetooth(state)
            assertEquals(code, call("getBluetoothState").value)
            assertEquals("onBluetoothStateChanged" to code, host.events.last())
        }
    }

    @Test fun unknownMethodIsNotImplemented() {
        call("noSuchMethod")
        // Unknown methods are answered with notImplemented, which shows up as the host's last log
        // line.
        assertEquals("< noSuchMethod notImplemented", log.last())
    }
}
