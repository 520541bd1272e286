/*
 * Drives the whole app inside a Robolectric test. AppRun starts a StubServer, installs
 * FakeAndroidKeyStore, points TokenManager at the server and optionally logs in, and start then
 * launches MainActivity. Compose's test rule isn't used, so the helpers walk the semantics tree
 * from the root view, read its texts, invoke OnClick or SetText directly and settle the main
 * looper after each step. Server helpers send plain HTTP to the same server, so a test can set up
 * data as another client would. Order matters: the dispatcher reset runs before anything composes,
 * and the URL and token are written before start builds the activity.
 */
package com.mimevo.app

import android.app.Application
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.mimevo.app.util.TokenManager
import com.mimevo.stubs.keystore.FakeAndroidKeyStore
import com.mimevo.stubs.server.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app as its start does: the stand-in server on a free loopback port, the keystore stand-in,
 * the base URL written through TokenManager (as Settings writes it), then MainActivity. Compose's
 * ui-test isn't served, so the semantics tree is walked and acted on directly.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)
class AppRun(login: Pair<String, String>? = null) {
    /**
     * Started at construction, so every AppRun holds a running server that stop must shut down.
     */
    val server: StubServer = StubServer().start()
    val app: Application = RuntimeEnvironment.getApplication()
    val tokenManager: TokenManager

    init {
        // Must come before any composition in this test, or the dispatcher would still point at
        // the Choreographer from an earlier test.
        resetComposeDispatcher()
        FakeAndroidKeyStore.install()
        tokenManager = TokenManager(app)
        // clear runs before the URL and token are written, so whatever it removes cannot undo
        // them.
        tokenManager.clear()
        tokenManager.baseUrl = server.baseUrl
        // With a login pair, the token comes from the server itself, so the app is already signed
        // in as that user when start runs.
        login?.let { (user, password) -> tokenManager.token = server.login(user, password) }
    }

    lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after start; reading it earlier throws because controller is lateinit.
     */
    val activity: MainActivity get() = controller.get()

    /** Starts MainActivity; an [intent] with a route's link opens that route, as NavHost handles links. */
    fun start(intent: android.content.Intent? = null): AppRun {
        // setup drives the activity through create, start, resume and visible, then settle gives
        // the first frames time to compose.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<*>>()

    /** Runs the next service the app started (Robolectric only records the intent) and returns it. */
    fun <T : android.app.Service> runStartedService(type: Class<T>): org.robolectric.android.controller.ServiceController<T> {
        // nextStartedService takes the intent off Robolectric's recorded queue, so each start is
        // consumed once; an empty queue fails the test.
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        assertEquals(type.name, intent.component?.className)
        // The first command uses startId 1, and the controller is kept so stop can destroy the
        // service.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).also { services.add(it) }
    }

    /** Hands the next intent the app sent to a running service over to it. */
    fun <T : android.app.Service> deliverNext(service: org.robolectric.android.controller.ServiceController<T>) {
        val intent = shadowOf(app).nextStartedService ?: error("no service intent was sent")
        // Every later command carries startId 2, however many came before it.
        service.withIntent(intent).startCommand(0, 2)
        settle()
    }

    fun stop() {
        // Each destroy is wrapped, so one failing service does not keep the others or the activity
        // from shutting down.
        services.forEach { runCatching { it.destroy() } }
        // Skipped when start was never called, as in tests that use only services or settings.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        settle()
        // The server stops last, after the final settle, so whatever the app sends while shutting
        // down still reaches a running server.
        server.stop()
    }

    val root: ViewRootForTest get() = findRoot(activity.window.decorView) ?: error("no Compose root")

    /**
     * Reads the most recent dialog Robolectric recorded; the !! fails the test if that dialog has
     * no window.
     */
    fun dialogRoot(): ViewRootForTest = findRoot(ShadowDialog.getLatestDialog().window!!.decorView) ?: error("no dialog root")

    fun nodes(root: ViewRootForTest = this.root): List<SemanticsNode> {
        // Measures and lays out first, so the tree reflects the latest state before it is read.
        root.measureAndLayoutForTest()
        // Depth first, parent before children, so list order follows tree order; clickBefore
        // relies on this.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    fun texts(root: ViewRootForTest = this.root): List<String> = nodes(root).flatMap(::textsOf)

    fun has(text: String, root: ViewRootForTest = this.root) = texts(root).any { it.contains(text) }

    /** Settles the main looper until [text] shows, while the stand-in server answers on its threads. */
    fun waitFor(text: String, root: () -> ViewRootForTest = { this.root }, timeoutMs: Long = 10_000) =
        waitUntil({ "'$text' in ${runCatching { texts(root()) }.getOrNull()}" }, timeoutMs) { has(text, root()) }

    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil({ what }, timeoutMs, condition)

    /**
     * Real time bounds the wait, not looper time, because the server answers on its own threads.
     * Each round settles two frames, checks, then sleeps 20 ms.
     */
    fun waitUntil(what: () -> String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(2)
            // A condition that throws counts as false, so a root that is not there yet just means
            // another round.
            if (runCatching(condition).getOrDefault(false)) return
            // The description is built only here, so waitFor reads the screen texts for its
            // message only on a timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for ${what()}")
            Thread.sleep(20)
        }
    }

    fun click(text: String, root: ViewRootForTest = this.root) {
        // rootSemanticsNode is the merged tree, so a button's text sits on the clickable node
        // itself; the text must match exactly, and the first match in tree order wins.
        val node = nodes(root).firstOrNull { n -> textsOf(n).any { it == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no clickable '$text' in ${texts(root)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Settling lets the state change from the click recompose before the next lookup.
        settle()
    }

    /** Clicks the nearest clickable node before [label], such as the RadioButton beside its label. */
    fun clickBefore(label: String) {
        val all = nodes()
        // The label must equal one of the node's texts, unlike has, which accepts substrings.
        val at = all.indexOfFirst { label in textsOf(it) }
        require(at >= 0) { "no '$label' in ${texts()}" }
        // Takes the closest clickable node before the label in tree order; last throws and fails
        // the test if there is none.
        val node = all.subList(0, at).last { it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(label: String, value: String, root: ViewRootForTest = this.root) {
        // The label is matched exactly against the node's text, content description or current
        // field text.
        val node = nodes(root).firstOrNull { n -> label in textsOf(n) && n.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field '$label' in ${texts(root)}")
        // SetText replaces the whole field content rather than appending to it.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Logs in on the server and posts a flight as that user's own client would: returns the flight id. */
    fun postFlight(user: String, password: String, json: String): Int {
        val token = server.login(user, password)
        val answer = http("POST", "api/flights.php", token, json)
        // The id is read from the raw body with a regex; a reply without flight_id fails through
        // !!.
        return Regex("\"flight_id\":(\\d+)").find(answer.second)!!.groupValues[1].toInt()
    }

    /** Uploads files as [user] and posts a flight holding them: what that user's own client would do. */
    fun postFlightWithFiles(user: String, password: String, date: String, vararg names: String): Int {
        val token = server.login(user, password)
        val files = names.map { name ->
            val boundary = "b${System.nanoTime()}"
            val conn = java.net.URL("${server.baseUrl}/api/uploads.php").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.outputStream.use {
                // A single multipart part named file, holding 32 bytes, between the opening and
                // closing boundaries.
                it.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n\r\n".toByteArray())
                it.write(ByteArray(32) { i -> i.toByte() })
                it.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Each reply body goes unparsed into the files array below, so every upload must be
            // answered with one JSON value.
            conn.inputStream.use { it.readBytes().decodeToString() }
        }
        return postFlight(user, password, """{"drone_id":1,"flight_date":"$date","location":"Field","files":[${files.joinToString(",")}]}""")
    }

    /** Answers the system file picker that the screen opened with these files. */
    fun pickFiles(vararg files: java.io.File) {
        val shadow = shadowOf(activity)
        // Takes the picker request off the activity's recorded queue; none recorded fails the
        // test.
        val request = shadow.nextStartedActivityForResult ?: error("no picker was opened")
        val uris = files.map { android.net.Uri.fromFile(it) }
        val data = android.content.Intent().apply {
            // The first file goes in data and all of them in clipData, so code reading either the
            // single URI or the ClipData list finds them.
            data = uris.first()
            clipData = android.content.ClipData.newRawUri("picked", uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(android.content.ClipData.Item(it)) }
            }
        }
        // The result is delivered for the original request intent, which routes it back to the
        // launcher that asked.
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, data)
        settle()
    }

    /** A file of [bytes] under a fresh folder, named [name]. */
    fun file(name: String, bytes: ByteArray = ByteArray(64) { it.toByte() }): java.io.File =
        java.io.File(java.nio.file.Files.createTempDirectory("picked").toFile(), name).apply { writeBytes(bytes) }

    /** A plain HTTP call to the stand-in server: status and body. */
    fun http(method: String, path: String, token: String? = null, json: String? = null): Pair<Int, String> {
        val conn = java.net.URL("${server.baseUrl}/$path").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (json != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
        }
        val code = conn.responseCode
        // Error statuses carry their body on errorStream; a missing stream gives an empty body
        // instead of null.
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        return code to body
    }

    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        /**
         * Suspends until cancelled, so an infinite animation never asks for frames.
         */
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    companion object {
        /**
         * Compose keeps one AndroidUiDispatcher per JVM, holding the first test's Choreographer and its
         * pending-dispatch flags, while Robolectric resets the main looper between tests: point it at this
         * test's Choreographer and clear what the previous test left queued.
         */
        fun resetComposeDispatcher() {
            // Main is one process-wide context, so its interceptor is the one dispatcher that all
            // tests share.
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            // Failures are swallowed, so a field that isn't there leaves that step undone instead
            // of failing every test.
            fun set(name: String, value: Any) = runCatching {
                AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.set(dispatcher, value)
            }
            set("choreographer", Choreographer.getInstance())
            // Robolectric's synchronous vsync turns an infinite animation (a spinner) into a livelock
            // of the main looper; as in Compose's ui-test, infinite animations don't run in tests.
            WindowRecomposerPolicy.setFactory { view ->
                view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations)
            }
            set("scheduledTrampolineDispatch", false)
            set("scheduledFrameDispatch", false)
            // Empties the trampoline queue of tasks left by the previous test.
            runCatching {
                (AndroidUiDispatcher::class.java.getDeclaredField("toRunTrampolined").apply { isAccessible = true }
                    .get(dispatcher) as ArrayDeque<*>).clear()
            }
        }

        /**
         * Each frame idles the main looper for 20 ms of virtual time, so the default of ten
         * advances 200 ms and runs everything due in that time.
         */
        fun settle(frames: Int = 10) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

        /**
         * Depth-first search for the first Compose root under the given view.
         */
        fun findRoot(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
            return null
        }

        /**
         * Collects text, content description and editable text, so an icon button can be found by
         * its description, such as "Refresh".
         */
        fun textsOf(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
}
