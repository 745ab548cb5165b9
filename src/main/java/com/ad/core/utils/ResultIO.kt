package com.ad.core.utils

/**
 * Result of input/output operations which is used as a simple helper that will hold the result of the operation (success or failure). Both success and failure can have a data attached
 */
internal sealed class ResultIO<SUCCESS, FAILURE : Throwable>(
    var success: SUCCESS?,
    var failure: FAILURE?
) {
    /**
     * Success is constructed with a null failure, and Failure with a null success. Since both
     * fields are var, this holds only until one of them is reassigned.
     */
    class Success<SUCCESS, FAILURE : Throwable>(successData: SUCCESS) : ResultIO<SUCCESS, FAILURE>(successData, null)
    class Failure<SUCCESS, FAILURE : Throwable>(failure: FAILURE) : ResultIO<SUCCESS, FAILURE>(null, failure)
}
