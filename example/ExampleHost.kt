// Runs a file of calls (example/calls.txt unless -Dcalls=<file>) through both plugins, as the
// Flutter engine would, and prints what comes back. Not a test: started with -Dtest=ExampleHost.
package com.miritor.example

import android.content.Intent
import android.net.Uri
import com.miritor.flutter_customtool.FlutterCustomtoolPlugin
import com.miritor.flutter_matter_tool.FlutterMatterToolPlugin
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric provides the Android framework and shadowed system services on the JVM. Each line of
 * the calls file is one directive, run in file order.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = FlutterHost()
        // The browser is registered before any call, so an http or https ACTION_VIEW intent can
        // resolve from the first directive on.
        host.installBrowser()
        host.attach(FlutterCustomtoolPlugin(), FlutterMatterToolPlugin())
        // The default path is resolved against the working directory of the test run.
        File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { text ->
            val line = substitute(text, host)
            // A blank line trims to "", and splitting it gives [""], so words[0] is "" and the
            // empty branch skips it.
            val words = line.trim().split(Regex("\\s+"))
            // the rest of the line from its n-th word on, which may hold spaces (JSON)
            val rest = { n: Int -> line.trim().split(Regex("\\s+"), limit = n + 1).getOrNull(n) }
            // "# note" matches the "#" branch. "#note" falls to else, where the startsWith test
            // skips it.
            when (words[0]) {
                "", "#" -> {}
                "call" -> host.call(words[1], words[2], parseJson(rest(3)))
                "wait" -> host.idle(words[1].toLong())
                "activityResult" -> host.activityResult(words[1].toInt(), words[2].toInt(), resultData(rest(3)))
                "newIntent" -> host.newIntent(withExtras(Intent(words[1]), rest(2)))
                "permissionResult" -> host.permissionResult(words[1].toInt(), words[2] == "granted")
                "pause" -> host.controller.pause()
                "resume" -> host.controller.resume()
                "bluetooth" -> host.bluetooth(words[1].toInt())
                "location" -> host.location(words[1].toDouble(), words[2].toDouble())
                "wifi" -> host.wifi(words[1], words[2])
                "gmsCommission" -> host.gmsCommission(words[1], words[2].toInt(), words[3].toLong(), rest(4) ?: error("gmsCommission needs a device name"))
                else -> if (!words[0].startsWith("#")) error("unknown directive: $line")
            }
            // This runs after every line, even comments, so posted work and broadcasts run and the
            // device's output is printed before the next directive.
            host.idle(50)
        }
        // Gives pending calls up to 20 s, then reports those still without a reply.
        host.finish(20000)
    }

    /** ${key} stands for that key's value in the latest reply that is a map holding it. */
    private fun substitute(line: String, host: FlutterHost) = Regex("\\$\\{(\\w+)}").replace(line) { match ->
        val key = match.groupValues[1]
        // Error and unanswered replies have a null value and are skipped. For example, after a
        // reply of {"nodeId": 5}, "${nodeId}" becomes "5". If no reply holds the key, the text
        // becomes "null".
        host.replies.mapNotNull { it.value as? Map<*, *> }.lastOrNull { key in it }?.get(key).toString()
    }

    /**
     * No argument gives no data Intent. Text starting with "{" gives extras, and anything else is
     * taken as a data URI.
     */
    private fun resultData(arg: String?): Intent? = when {
        arg == null -> null
        arg.startsWith("{") -> withExtras(Intent(), arg)
        else -> Intent().setData(Uri.parse(arg))
    }

    /**
     * JSON numbers arrive as Int or Long and keep their type. Doubles, lists and maps are put as
     * their toString text, and a JSON null puts a null String. A top-level JSON array throws
     * ClassCastException.
     */
    private fun withExtras(intent: Intent, json: String?): Intent {
        (parseJson(json) as Map<*, *>?)?.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key as String, value)
                is Long -> intent.putExtra(key as String, value)
                is Boolean -> intent.putExtra(key as String, value)
                else -> intent.putExtra(key as String, value?.toString())
            }
        }
        return intent
    }
}
