package com.obvoro.client.tunnel

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: launches MainActivity under Robolectric (Android here) and plays the Dart
 * side from a script (-Dobvoro.script, default examples/start.script). Each line is
 * `Api.method [json arguments]` (a Pigeon call), `updater.method {json}` (the updater channel), or a
 * host step: `consent grant|deny`, `authority <binding>`, `launch quick-connect`, `app <package> <label>`,
 * `wait <ms>`. It prints every reply and every message the native side sends to Dart; it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    @Test
    fun run() {
        val host = DartHost()
        val script = File(System.getProperty("obvoro.script") ?: "examples/start.script")
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("-> $line")
            val (head, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "consent" -> host.answerConsent(rest == "grant")
                "authority" -> File(host.app.filesDir, NativeReconnectAuthority.FILE_NAME)
                    .writeText(JSONObject().put("session_id", "runner-session").put("binding", rest).toString())
                "launch" -> host.relaunch(ObvoroAppIntents.INSTANCE.`quickConnectLaunchIntent$obvoro_tunnel_release`(host.app))
                "app" -> host.installApp(rest.substringBefore(' '), rest.substringAfter(' '))
                "wait" -> Thread.sleep(rest.toLong())
                else ->
                    if (head.startsWith("updater.")) {
                        val arguments = rest.takeIf { it.isNotBlank() }?.let { toJava(JSONObject(it)) as Map<String, Any?> }
                        println("<- reply ${host.updater(head.removePrefix("updater."), arguments)}")
                    } else {
                        val arguments = toJava(JSONArray(rest.ifBlank { "[]" })) as List<*>
                        println("<- reply ${host.call(head, *arguments.toTypedArray()) ?: "(no handler)"}")
                    }
            }
            host.settle()
            host.received.forEach { (channel, value) -> println("<- dart  $channel $value") }
            host.received.clear()
        }
        host.close()
    }

    private fun toJava(value: Any?): Any? =
        when (value) {
            is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
            is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
            is Int -> value.toLong()
            JSONObject.NULL -> null
            else -> value
        }
}
