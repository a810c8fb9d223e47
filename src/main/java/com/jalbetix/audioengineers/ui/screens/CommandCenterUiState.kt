/*
 * Holds one immutable snapshot of what the command center shows: sign-in and profile fields, chat,
 * events with their checklist, notifications, training materials, knowledge articles and scene
 * files. As a data class it has no setters, so a changed state is a new instance, for example one
 * built with copy, and two snapshots are equal when every field matches. The lists carry cached
 * entities and transfer objects from the data package as given.
 */
package com.jalbetix.audioengineers.ui.screens

import com.jalbetix.audioengineers.data.CachedConversation
import com.jalbetix.audioengineers.data.CachedEngineer
import com.jalbetix.audioengineers.data.CachedEvent
import com.jalbetix.audioengineers.data.CachedMessage
import com.jalbetix.audioengineers.data.EventChecklistItemDto
import com.jalbetix.audioengineers.data.KnowledgeArticleDto
import com.jalbetix.audioengineers.data.NotificationDto
import com.jalbetix.audioengineers.data.SceneFileDto
import com.jalbetix.audioengineers.data.TrainingMaterialDto

/**
 * The defaults describe a fresh start: the auth step is Phone, nothing is loading or sending,
 * every list and the typing map are empty, and the selections, status messages, alert and photo
 * are null. The phone default equals the dial-code default while the local input is empty, though
 * nothing here keeps those three fields in step.
 */
data class CommandCenterUiState(
    val step: AuthStep = AuthStep.Phone,
    val countryDialCode: String = "+233",
    val phoneLocalInput: String = "",
    val phone: String = "+233",
    val fullName: String = "New Engineer",
    val dateOfBirth: String = "",
    val gender: String = "",
    val zone: String = "Accra",
    val circuit: String = "",
    val unit: String = "",
    val townLocation: String = "",
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
    val profilePhotoBase64: String? = null,
    val otp: String = "",
    val loading: Boolean = false,
    val statusMessage: String? = null,
    val deviceTokenRegistered: Boolean = false,
    val deviceConnectionMessage: String? = null,
    val notificationScreen: String? = null,
    val notificationEntityId: Long? = null,
    val notificationRouteVersion: Int = 0,
    val foregroundAlert: ForegroundAlert? = null,
    val selectedConversationId: Long? = null,
    val messages: List<CachedMessage> = emptyList(),
    val messageDraft: String = "",
    val voiceRecording: Boolean = false,
    val attachmentSending: Boolean = false,
    val typingConversations: Map<Long, String> = emptyMap(),
    val conversations: List<CachedConversation> = emptyList(),
    val engineers: List<CachedEngineer> = emptyList(),
    val events: List<CachedEvent> = emptyList(),
    val selectedEventIdForChecklist: Long? = null,
    val eventChecklistItems: List<EventChecklistItemDto> = emptyList(),
    val notifications: List<NotificationDto> = emptyList(),
    val trainingMaterials: List<TrainingMaterialDto> = emptyList(),
    val knowledgeArticles: List<KnowledgeArticleDto> = emptyList(),
    val sceneFiles: List<SceneFileDto> = emptyList()
)
