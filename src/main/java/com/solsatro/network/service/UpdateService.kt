/*
 * Retrofit interface for the update flow. check fetches an app id's Update wrapped in a
 * NetworkResponse, and download returns the file for a given id as a raw body.
 */
package com.solsatro.network.service

import com.solsatro.network.data.Data
import com.solsatro.network.data.Network
import com.solsatro.network.data.Update
import com.solsatro.network.provide.UrlConstant

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateService {

    @GET(UrlConstant.GET_UPDATE_INFO)
    suspend fun check(@Query("appId") appId: String): Data.NetworkResponse<Update>

    /**
     * 文件下载，参数为查询参数 id
     */
    @GET(UrlConstant.DOWNLOAD)
    suspend fun download(@Query("id") id: String): ResponseBody

    companion object {

        /**
         * Created when the companion initialises, through Network.createUpdateService; being a
         * var, it can be reassigned.
         */
        var instance: UpdateService = Network.createUpdateService(UpdateService::class.java)
    }
}
