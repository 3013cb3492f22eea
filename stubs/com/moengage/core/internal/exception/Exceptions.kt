/*
 * Stand-in for the core SDK (com.moengage.core, not served): the exceptions its modules handle.
 */
package com.moengage.core.internal.exception

/** Encrypting or decrypting stored data failed. */
class CryptographyFailedException(message: String? = null) : Exception(message)

/** Network requests are disabled for the account or the SDK. */
class NetworkRequestDisabledException(message: String? = null) : Exception(message)

/** Encrypted storage was asked for without the security module. */
class SecurityModuleMissingException(message: String? = null) : Exception(message)
