/*
 * Shared base for the UI tests. Before each test it starts fresh stub servers and empties the
 * session and the local database, and after each test it closes the activity and stops the
 * servers. Tests call launch to start MainActivity, optionally with a saved session and a custom
 * intent, then drive the UI through text- and description-based helpers that wait up to 20 seconds
 * for nodes. post lets a test act on the backend as a second seeded account, and backend exposes
 * the servers' in-memory data for assertions.
 */
package com.jalbetix.audioengineers

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalbetix.audioengineers.data.AppDatabase
import com.jalbetix.audioengineers.data.SessionStore
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubserver.StubServers

/** Starts the stand-in servers from stubs/ (fresh seed) for each test and launches MainActivity against them. */
abstract class AppTestBase {
    /**
     * An empty compose rule starts no activity and attaches to whatever ActivityScenario launches,
     * which is why launching is a separate step.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val session = SessionStore(app)
    /**
     * This is assigned in startServers before each test. Reading backend earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var servers: StubServers.Running
    /**
     * The scenario is null until launch. It is kept so that a relaunch or teardown closes the
     * previous activity.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    val backend get() = servers.api.db

    @Before fun startServers() {
        // AndroidX's static AndroidViewModelFactory keeps the first test's Application (robolectric#6251)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The servers start before the session and database are cleared, so each test begins from
        // the seed with nothing cached on the device.
        servers = startStubs()
        runBlocking { session.clear() }
        // Room refuses clearAllTables on the main thread, which is why this runs on the IO
        // dispatcher.
        runBlocking(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
    }

    @After fun stopServers() {
        // The activity is closed before the servers stop, so no screen is left running against
        // stopped servers.
        scenario?.close()
        servers.stop()
    }

    /**
     * The API port is parsed from the build's base URL, so the app and the stubs agree on it.
     */
    fun startStubs() = StubServers.start(URI(BuildConfig.API_BASE_URL).port, BuildConfig.REVERB_PORT)

    /** Launches the app, signed in as the seed's Kwame unless [token] is null. */
    fun launch(token: String? = KWAME_TOKEN, intent: Intent? = null) {
        // Saving the session before launch makes the app start signed in. With a null token, the
        // clear done in startServers leaves it signed out.
        if (token != null) runBlocking { session.saveSession(token, KWAME_PHONE) }
        scenario?.close()
        scenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls until at least one node with the text exists, and fails with a timeout after 20
     * seconds. With substring set, the text may match part of a node's text.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /** For conditions outside compose: lets the app's main-thread work run between checks. */
    fun waitIdle(condition: () -> Boolean) = waitUntil { compose.waitForIdle(); condition() }

    /**
     * Takes the first of possibly several matches rather than requiring exactly one node.
     */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring).onFirst()

    fun click(text: String, substring: Boolean = false) = node(text, substring).scrollAndClick()

    fun clickIcon(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().scrollAndClick()

    fun type(label: String, text: String) { node(label).performTextReplacement(text) }

    /**
     * Scrolling fails for nodes outside a scrollable container. That failure is swallowed and the
     * click proceeds regardless.
     */
    fun SemanticsNodeInteraction.scrollAndClick() {
        runCatching { performScrollTo() }
        performClick()
    }

    /** The open chat thread, a lazy list. */
    fun thread() = compose.onNode(hasScrollToIndexAction())

    /**
     * Retries scrolling the thread to a node with the text until it succeeds, which covers both a
     * message that has not yet arrived and a list that is not yet composed.
     */
    fun seeInThread(text: String) = waitUntil { runCatching { thread().performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * Joins all Text values of the first node containing part. Throws NoSuchElementException when
     * nothing matches.
     */
    fun textOf(part: String) =
        compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString()

    fun showing(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** One call to the backend as another engineer would make it. */
    fun post(path: String, json: String, token: String = EFUA_TOKEN): Int {
        val connection = URL(BuildConfig.API_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request and waits for the reply before disconnecting. The
        // status is returned unchecked, so callers assert on it.
        return connection.responseCode.also { connection.disconnect() }
    }

    companion object {
        const val KWAME_TOKEN = "seed-token-kwame"
        const val KWAME_PHONE = "+233241234567"
        const val EFUA_TOKEN = "seed-token-efua"
    }
}
