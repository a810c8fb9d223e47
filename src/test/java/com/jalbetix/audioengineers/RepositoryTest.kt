/*
 * Calls the repository directly, with Robolectric's shadow DownloadManager recording download
 * requests. One test checks that downloads need a saved session and that the token is not sent to
 * a foreign host. The other checks that outbox delivery keeps order and halts at the first refused
 * item.
 */
package com.jalbetix.audioengineers

import android.app.DownloadManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalbetix.audioengineers.data.AppDatabase
import com.jalbetix.audioengineers.data.KnowledgeArticleDto
import com.jalbetix.audioengineers.data.KnowledgeAttachmentDto
import com.jalbetix.audioengineers.data.SceneFileDto
import com.jalbetix.audioengineers.data.SoundRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RepositoryTest : AppTestBase() {
    private val repository by lazy { SoundRepository(app) }
    private val downloads by lazy { shadowOf(app.getSystemService(DownloadManager::class.java)) }

    @Test fun downloadsNeedASessionAndSendTheTokenOnlyToTheApiOrigin() = runBlocking {
        // With no session saved, the download returns false and no request reaches the
        // DownloadManager.
        assertFalse(repository.downloadScene(SceneFileDto(1, "Sunday FOH", "FOH", download_url = "/api/files/4")))
        assertEquals(0, downloads.requestCount)
        session.saveSession(KWAME_TOKEN, KWAME_PHONE)
        val foreign = KnowledgeAttachmentDto("plan.pdf", "https://files.example/plan.pdf")
        assertTrue(repository.downloadKnowledgeAttachment(KnowledgeArticleDto(1, "Plan", attachments = listOf(foreign))))
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals("https://files.example/plan.pdf", request.uri.toString())
        assertNull(request.requestHeaders.firstOrNull { it.first == "Authorization" })
    }

    @Test fun outboxKeepsOrderAndStopsAtTheFirstRefusedItem() = runBlocking {
        session.saveSession(KWAME_TOKEN, KWAME_PHONE)
        servers.stop()
        // The stub backend answers 404 for a conversation the engineer is not in, so delivery
        // stops on this first item and the confirm queued after it is never sent.
        repository.sendMessage(99, "Not a conversation of mine")
        repository.confirmEvent(1)
        servers = startStubs()
        repository.deliverOutbox()
        assertEquals(listOf("chat_message", "event_confirm"), AppDatabase.get(app).outbox().pending().map { it.type })
        // Because the confirm never went out, the backend still holds pending.
        assertEquals("pending", backend.events.first { it.id == 1L }.assignments.first { it.engineer_id == 1L }.confirmation_status)
    }
}
