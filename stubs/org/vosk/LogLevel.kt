/*
 * Stand-in for the Vosk engine (org.vosk): no registry we reach serves it for every machine.
 */
package org.vosk

enum class LogLevel { DEBUG, INFO }
