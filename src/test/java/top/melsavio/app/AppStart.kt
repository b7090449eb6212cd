package top.melsavio.app

import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): Android starts MainActivity, and this plays the Dart side from a file
 * of calls, -Dcalls=FILE, one a line:
 *   CHANNEL METHOD [JSON arguments]  a call on one of MainActivity's channels
 *   overlay JSON                     a message from the overlay engine on teleprompter_v2/overlay_data
 *   wait MS                          the main looper's clock moves on and runs what is due
 * It prints each reply, what the platform sends to the Dart side, the activities started and the
 * overlay window. Its name keeps it out of the normal test run.
 */
class AppStart : AppTest() {
    override val onHeard: (String, Any?) -> Unit = { channel, message -> println("  dart <- $channel: $message") }
    private var overlayEngine: DartExecutor? = null
    private var overlay: DartEnd? = null

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun json(text: String?): Any? = text?.let { fromJson(JSONTokener(it).nextValue()) }

    @Test
    fun start() {
        File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "wait" -> idle(words[1].toLong())
                "overlay" -> @Suppress("UNCHECKED_CAST") overlay!!.send(json(line.substringAfter(" ")) as Map<String, Any?>)
                else -> {
                    val answer = dart.call(words[0], words[1], json(words.getOrNull(2)))
                    awaitAnswers(answer)
                    println("  reply: ${answer.text ?: "none"}")
                }
            }
            runServices()
            val engine = DartExecutor.running.lastOrNull { it.entrypoint!!.dartEntrypointFunctionName != "main" }
            if (engine !== overlayEngine) {
                overlayEngine = engine
                overlay = engine?.let { DartEnd(it.dartMessenger, onHeard) }
                println("  overlay engine: ${engine?.entrypoint?.run { "$dartEntrypointLibrary $dartEntrypointFunctionName" }}")
            }
            generateSequence { shadowOf(app).nextStartedActivity }
                .forEach { println("  activity: ${it.action ?: ""} ${it.data ?: ""} ${it.component?.className ?: ""}") }
            if (windows().isNotEmpty()) println("  window: ${window()}")
        }
    }
}
