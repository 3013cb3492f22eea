/*
 * Stand-in for the core SDK (com.moengage.core, not served): the storage encryption key is invalid.
 */
package com.moengage.core.exceptions

class InvalidEncryptionKeyException(message: String? = null) : Exception(message)
