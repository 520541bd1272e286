package com.mimevo.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.mimevo.app.util.TokenManager
import com.mimevo.stubs.keystore.FakeAndroidKeyStore
import com.mimevo.stubs.server.StubServer
import java.time.Duration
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
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppRun(login: Pair<String, String>? = null) {
    val server: StubServer = StubServer().start()
    val app: Application = RuntimeEnvironment.getApplication()
    val tokenManager: TokenManager

    init {
        FakeAndroidKeyStore.install()
        tokenManager = TokenManager(app)
        tokenManager.clear()
        tokenManager.baseUrl = server.baseUrl
        login?.let { (user, password) -> tokenManager.token = server.login(user, password) }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun start(): AppRun {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    fun stop() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop()
    }

    val root: ViewRootForTest get() = findRoot(activity.window.decorView) ?: error("no Compose root")

    fun dialogRoot(): ViewRootForTest = findRoot(ShadowDialog.getLatestDialog().window!!.decorView) ?: error("no dialog root")

    fun nodes(root: ViewRootForTest = this.root): List<SemanticsNode> {
        root.measureAndLayoutForTest()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    fun texts(root: ViewRootForTest = this.root): List<String> = nodes(root).flatMap(::textsOf)

    fun has(text: String, root: ViewRootForTest = this.root) = texts(root).any { it.contains(text) }

    /** Settles the main looper until [text] shows, while the stand-in server answers on its threads. */
    fun waitFor(text: String, root: () -> ViewRootForTest = { this.root }, timeoutMs: Long = 10_000) =
        waitUntil("'$text' in ${runCatching { texts(root()) }.getOrNull()}", timeoutMs) { has(text, root()) }

    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(2)
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun click(text: String, root: ViewRootForTest = this.root) {
        val node = nodes(root).firstOrNull { n -> textsOf(n).any { it == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no clickable '$text' in ${texts(root)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(label: String, value: String, root: ViewRootForTest = this.root) {
        val node = nodes(root).firstOrNull { n -> label in textsOf(n) && n.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field '$label' in ${texts(root)}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    companion object {
        fun settle(frames: Int = 10) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

        fun findRoot(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
            return null
        }

        fun textsOf(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
}
