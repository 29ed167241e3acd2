/*
 * The outcome of a client call whose failure is the message to show the operator.
 */
package com.selbemex.mobile.network

class ApiResult<out T> @PublishedApi internal constructor(
    @PublishedApi internal val value: T?,
    @PublishedApi internal val failure: String?,
) {
    val isSuccess: Boolean get() = failure == null

    @Suppress("UNCHECKED_CAST")
    fun getOrThrow(): T = if (failure == null) value as T else throw IllegalStateException(failure)

    @Suppress("UNCHECKED_CAST")
    fun getOrDefault(default: @UnsafeVariance T): T = if (failure == null) value as T else default

    @Suppress("UNCHECKED_CAST")
    inline fun <R> fold(onSuccess: (T) -> R, onFailure: (String) -> R): R =
        if (failure == null) onSuccess(value as T) else onFailure(failure)

    @Suppress("UNCHECKED_CAST")
    inline fun onSuccess(action: (T) -> Unit): ApiResult<T> {
        if (failure == null) action(value as T)
        return this
    }
}
