/*
 * Sends each message at INFO level to the java.util.logging logger named HttpLog.
 */
package com.solretro.httplibrary.utils

import java.util.logging.Logger

object HttpLog {
    private val logger = Logger.getLogger("HttpLog")

    fun i(msg: String) {
        logger.info(msg)
    }
}
