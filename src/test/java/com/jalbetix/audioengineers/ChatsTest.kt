package com.jalbetix.audioengineers

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system picker's files: cache-dir files by name; ".zip" ones typed application/zip. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The MIME type depends on the extension alone: .zip is application/zip and anything else is
     * text/plain, which the refusal test relies on.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".zip")) "application/zip" else "text/plain"
    /**
     * Opens, read-only, the cache file named by the URI's last segment. A missing file throws
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Returns one row holding only the display name, the URI's last path segment, whatever
     * projection is requested.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are unsupported: these report nothing inserted, updated or deleted.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class ChatsTest : AppTestBase() {
    /**
     * Opens the first conversation and waits until a known message shows and the loading text is
     * gone, so later steps act on a ready thread.
     */
    private fun openSoundTeam() {
        launch()
        click("Chats")
        waitFor("Sound Team")
        click("Sound Team")
        waitFor("Soundcheck moves to 6:30am on Sunday.")
        waitUntil { !showing("Opening chat...") }
    }

    /**
     * The file is written before tapping Attach because the provider reads it on demand. The
     * picker intent the app started is then answered with an OK result carrying the provider URI,
     * as if the user had chosen it.
     */
    private fun pick(name: String) {
        File(app.cacheDir, name).writeText("Cue 1\n")
        clickIcon("Attach")
        scenario!!.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/$name")))
        }
    }

    @Test fun listOpensThreadMarksReadSendsTypingAndText() {
        launch()
        click("Chats")
        waitFor("Can you cover monitors on Wednesday?")
        assertTrue(showing("Sound Team") && showing("pinned") && showing("unread") && showing("1"))
        click("Sound Team")
        seeInThread("Here is the stage plot.")
        // waitIdle lets the app's main-thread work run between checks, so the read receipt sent on
        // opening can reach the backend. Engineer id 1 is the account these tests sign in as.
        waitIdle { 1L in backend.messages.first { it.id == 3L }.read_by }
        clickIcon("Send")
        assertFalse(showing("Sending message...") || showing("Write a message", substring = true))
        type("Message", "Running ten minutes late")
        // Polls the chat list over HTTP as the other account until it reports the signed-in user
        // typing, which shows that typing in the field sends a typing signal.
        waitIdle { // Efua's chat list shows Kwame typing
            URL(BuildConfig.API_BASE_URL + "mobile/chats").openConnection().apply { setRequestProperty("Authorization", "Bearer $EFUA_TOKEN") }
                .getInputStream().reader().readText().contains("\"typing\":[{\"full_name\":\"Kwame Asante\"")
        }
        clickIcon("Send")
        seeInThread("Running ten minutes late")
        // After sending, the last stored message holds the body and the input field is empty
        // again.
        assertEquals("Running ten minutes late", backend.messages.last().body)
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    @Test fun pickedFileIsSentAndDownloadedRefusedTypeIsNot() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        openSoundTeam()
        pick("cues.txt")
        waitFor("Attachment sent.")
        val file = backend.files.last()
        assertEquals(listOf("cues.txt", "text/plain", "Cue 1\n"), listOf(file.name, file.mime, String(file.bytes!!)))
        // Scrolling the thread first composes the new message, so the last Download attachment
        // icon belongs to it.
        thread().performScrollToIndex(3)
        compose.onAllNodesWithContentDescription("Download attachment").onLast().scrollAndClick()
        waitFor("Download started.")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The download is queued through DownloadManager against the attachment endpoint for the
        // stored file's id.
        assertEquals(BuildConfig.API_BASE_URL + "mobile/attachments/${file.id}", shadowOf(downloads.getRequest(0)).uri.toString())
        // The counts captured before the refused pick must be unchanged after it. A .zip typed
        // application/zip is rejected with a message, and nothing is uploaded or posted.
        val stored = backend.files.size to backend.messages.size
        pick("stems.zip")
        waitFor("That file type or size can't be sent.")
        assertEquals(stored, backend.files.size to backend.messages.size)
    }

    @Test fun voiceNoteRecordsAndSends() {
        // Granting RECORD_AUDIO up front means no permission prompt interrupts the
        // record-then-stop sequence.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openSoundTeam()
        clickIcon("Record voice note")
        clickIcon("Stop recording")
        waitFor("Voice note sent.")
        // The voice note is stored as an audio/mp4 file and posted as an audio-type message.
        assertEquals("audio/mp4", backend.files.last().mime)
        assertEquals("audio", backend.messages.last().type)
    }
}
