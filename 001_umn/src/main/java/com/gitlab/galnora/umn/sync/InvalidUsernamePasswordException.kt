/*
 * Declares an exception type that passes its message and optional cause, null by default, straight
 * to Exception.
 */
package com.gitlab.galnora.umn.sync

class InvalidUsernamePasswordException(message: String, cause: Throwable? = null) : Exception(message, cause)
