/*
 * Declares the backend HTTP endpoints as a Retrofit interface: login and profile, reports and
 * their statistics, lookup lists (lands, districts, fields, inventory and tractors), GPS location
 * posts, and tasks. Suspend methods return Response, so a non-2xx reply arrives as a value whose
 * status the caller must check, not as a thrown exception. Retrofit drops query parameters left
 * null from the URL, so each null default means no filter. Token refresh has a suspend form and a
 * Call form, which can be executed blocking from code that cannot suspend.
 */
package com.example.farmdairy.api

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    
    // Auth endpoints
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>
    
    @GET("auth/profile")
    suspend fun getProfile(): Response<UserInfo>
    
    @POST("auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<MessageResponse>
    
    // Report endpoints
    @GET("reports")
    suspend fun getReports(
        @Query("fromDate") fromDate: Long? = null,
        @Query("toDate") toDate: Long? = null,
        @Query("status") status: String? = null,
        @Query("land") land: String? = null,
        @Query("operationType") operationType: String? = null
    ): Response<List<ReportResponse>>
    
    /**
     * Retrofit substitutes the path value, so id 7 requests reports/7.
     */
    @GET("reports/{id}")
    suspend fun getReport(@Path("id") id: Int): Response<ReportResponse>
    
    @POST("reports")
    suspend fun createReport(@Body report: ReportRequest): Response<ReportResponse>
    
    /**
     * PUT sends a full ReportRequest for the report, while updateReportStatus below changes only
     * its status through PATCH.
     */
    @PUT("reports/{id}")
    suspend fun updateReport(
        @Path("id") id: Int,
        @Body report: ReportRequest
    ): Response<ReportResponse>
    
    @DELETE("reports/{id}")
    suspend fun deleteReport(@Path("id") id: Int): Response<MessageResponse>
    
    @PATCH("reports/{id}/status")
    suspend fun updateReportStatus(
        @Path("id") id: Int,
        @Body request: UpdateReportStatusRequest
    ): Response<ReportResponse>
    
    // Statistics endpoints
    @GET("reports/statistics")
    suspend fun getStatistics(
        @Query("fromDate") fromDate: Long? = null,
        @Query("toDate") toDate: Long? = null,
        @Query("userId") userId: Int? = null
    ): Response<StatisticsResponse>
    
    // Lands endpoints
    @GET("lands")
    suspend fun getLands(): Response<List<LandResponse>>
    
    // Districts endpoints
    @GET("districts")
    suspend fun getDistricts(@Query("landId") landId: Int? = null): Response<List<DistrictResponse>>
    
    // Fields endpoints
    @GET("fields")
    suspend fun getFields(@Query("land_id") landId: Int? = null, @Query("district_id") districtId: Int? = null): Response<List<FieldResponse>>
    
    // Inventory endpoints
    @GET("inventory")
    suspend fun getInventory(): Response<List<InventoryResponse>>
    
    // Tractors endpoints
    @GET("tractors")
    suspend fun getTractors(@Query("is_active") isActive: Boolean? = null): Response<List<TractorResponse>>
    
    // GPS Location endpoints
    @POST("location")
    suspend fun postGpsLocation(@Body body: GpsLocationRequest): Response<Unit>
    
    // Task endpoints
    @GET("tasks")
    suspend fun getTasks(@Query("status") status: String? = null): Response<List<TaskDto>>
    
    /**
     * No body is sent; the id in the path alone selects the task, and the updated TaskDto comes
     * back.
     */
    @PATCH("tasks/{id}/complete")
    suspend fun completeTask(@Path("id") id: Int): Response<TaskDto>
    
    // JWT Token Refresh
    @POST("auth/refresh")
    suspend fun refreshToken(@Body refreshToken: Map<String, String>): Response<Map<String, String>>
    
    // Synchronous version (blocking call)
    @POST("auth/refresh")
    fun refreshTokenSync(@Body refreshToken: Map<String, String>): Call<Map<String, String>>
}
