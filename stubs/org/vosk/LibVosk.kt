/*
 * Stand-in for the Vosk engine (org.vosk): no registry we reach serves it for every machine.
 */
package org.vosk

object LibVosk {

    /** Accepted; the stand-in writes no log of its own. */
    fun setLogLevel(logLevel: LogLevel) {}
}
