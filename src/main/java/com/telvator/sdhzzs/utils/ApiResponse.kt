package com.telvator.sdhzzs.utils

/**
 * The config server's envelope: code 200 means data holds the answer.
 */
data class ApiResponse<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null
)
