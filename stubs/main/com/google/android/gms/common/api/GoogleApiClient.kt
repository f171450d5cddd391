/*
 * Stand-in for Google Play services' client (play-services-base), the door to a host program on
 * the watch that can't run here: GoogleApiClient, Api and PendingResult, with the members that
 * this project calls. Status and Result come from the served play-services-basement.
 */
package com.google.android.gms.common.api

import android.content.Context

class Api(val name: String)

class PendingResult<R : Result>(private val result: R) {
    fun await(): R = result
}

class GoogleApiClient private constructor(val context: Context, val apis: List<Api>) {
    var isConnected = false
        private set

    fun blockingConnect() {
        isConnected = true
    }

    fun disconnect() {
        isConnected = false
    }

    class Builder(private val context: Context) {
        private val apis = mutableListOf<Api>()

        fun addApi(api: Api): Builder {
            apis.add(api)
            return this
        }

        fun build() = GoogleApiClient(context, apis.toList())
    }
}
