/*
 * Declares the mobile backend's Retrofit endpoints as suspend functions: phone and one-time code
 * sign-in, profile and device registration, events with check-in, checklist and live-service
 * status, chats and messages, and the list screens. Paths have no leading slash, so Retrofit
 * appends them to the base URL's path. Each return type is the decoded response body. Functions
 * returning nothing ignore the body and only signal success or throw.
 */
package com.jalbetix.audioengineers.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SoundEngineeringApi {
    /**
     * The result is an untyped map, so callers must look up fields by key and cast them.
     */
    @GET("mobile/home")
    suspend fun home(): Map<String, Any?>

    @POST("mobile/auth/check-phone")
    suspend fun checkPhone(@Body body: PhoneCheckRequest): PhoneCheckResponse

    @POST("mobile/auth/request-otp")
    suspend fun requestOtp(@Body body: OtpRequest): OtpResponse

    @POST("mobile/auth/verify-otp")
    suspend fun verifyOtp(@Body body: VerifyOtpRequest): TokenResponse

    @POST("mobile/auth/bio-data")
    suspend fun completeBioData(@Body body: BioDataRequest)

    @GET("mobile/auth/me")
    suspend fun me(): MeResponse

    @GET("mobile/auth/firebase-token")
    suspend fun firebaseToken(): FirebaseTokenResponse

    @POST("mobile/device-token")
    suspend fun registerDeviceToken(@Body body: DeviceTokenRequest): Map<String, Any?>

    @GET("mobile/events")
    suspend fun events(): EventsResponse

    /**
     * The {event} placeholder takes eventId; for example, 42 gives mobile/events/42/check-in.
     */
    @POST("mobile/events/{event}/check-in")
    suspend fun checkIn(@Path("event") eventId: Long, @Body body: CheckInRequest)

    @GET("mobile/events/{event}/checklist")
    suspend fun eventChecklist(@Path("event") eventId: Long): EventChecklistResponse

    /**
     * Returns the updated checklist, so the caller can refresh it without calling eventChecklist
     * again.
     */
    @POST("mobile/events/{event}/checklist/items")
    suspend fun completeChecklistItem(
        @Path("event") eventId: Long,
        @Body body: ChecklistItemRequest,
    ): EventChecklistResponse

    @GET("mobile/events/{event}/live-service")
    suspend fun liveStatus(@Path("event") eventId: Long): LiveStatusResponse

    @POST("mobile/events/{event}/confirm")
    suspend fun confirmEvent(@Path("event") eventId: Long)

    @POST("mobile/events/{event}/live-service/alerts")
    suspend fun liveAlert(@Path("event") eventId: Long, @Body body: LiveAlertRequest)

    @GET("mobile/engineers")
    suspend fun engineers(): EngineersResponse

    @GET("mobile/chats")
    suspend fun chats(): ChatsResponse

    @GET("mobile/conversations/{conversation}/messages")
    suspend fun messages(@Path("conversation") conversationId: Long): MessagesResponse

    @POST("mobile/messages")
    suspend fun sendMessage(@Body body: SendMessageRequest)

    @POST("mobile/conversations/{conversation}/typing")
    suspend fun typing(@Path("conversation") conversationId: Long)

    @POST("mobile/conversations/{conversation}/read")
    suspend fun markRead(@Path("conversation") conversationId: Long)

    /**
     * The four list endpoints share the generic wrapper and differ only in their item type.
     */
    @GET("mobile/training")
    suspend fun training(): ModuleItemsResponse<TrainingMaterialDto>

    @GET("mobile/knowledge-base")
    suspend fun knowledgeBase(): ModuleItemsResponse<KnowledgeArticleDto>

    @GET("mobile/scene-files")
    suspend fun sceneFiles(): ModuleItemsResponse<SceneFileDto>

    @GET("mobile/notifications")
    suspend fun notifications(): ModuleItemsResponse<NotificationDto>
}
