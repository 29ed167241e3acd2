/*
 * An answer of the SELBEMEX API outside 2xx: the API's error code and its message.
 */
package com.selbemex.mobile.network

class ApiFailure(val code: String, message: String) : Exception(message)
