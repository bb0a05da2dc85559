package com.alvidex.gateway.engine

/** A journal line: timestamp, kind, text. */
data class LogEntry(val time: Long, val kind: String, val text: String)
