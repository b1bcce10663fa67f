package com.pribenex

/**
 * Errors thrown by Api calls: the HTTP status codes DefaultApi maps, and the checks made on
 * requests and responses.
 */
sealed class ApiError : Exception() {
    data object Unauthorized : ApiError()
    data object Forbidden : ApiError()
    data object NotFound : ApiError()
    data object Gone : ApiError()
    data object TooManyRequests : ApiError()
    data object ServerError : ApiError()
    data object InvalidCode : ApiError()
    data object InvalidToken : ApiError()
    data object InvalidJson : ApiError()
    data object MissingRequiredFields : ApiError()
    data object Unknown : ApiError()
}
