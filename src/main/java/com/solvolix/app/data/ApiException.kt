package com.solvolix.app.data

/** An HTTP failure: the status code and the server's message (or a short fallback). */
class ApiException(val code: Int, message: String) : Exception(message)
