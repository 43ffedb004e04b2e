/*
 * Stand-in for the Vosk engine (org.vosk): no registry we reach serves it for every machine.
 */
package org.vosk

object LibVosk {

    /** The stand-in keeps the level but writes no log of its own. */
    private var logLevel: LogLevel = LogLevel.INFO

    fun setLogLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
    }
}
