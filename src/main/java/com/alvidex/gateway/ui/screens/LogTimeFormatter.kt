/*
 * Formats a log timestamp as hours, minutes and seconds when it falls on today's date, otherwise
 * as day/month with hours and minutes.
 */
package com.alvidex.gateway.ui.screens

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class LogTimeFormatter {
    private val today = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)
    private val older = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE)

    fun format(time: Long): String {
        val now = Calendar.getInstance()
        val event = Calendar.getInstance().apply { timeInMillis = time }
        // Year and day-of-year must both match, so the same date last year uses the older pattern.
        val sameDay = now.get(Calendar.YEAR) == event.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == event.get(Calendar.DAY_OF_YEAR)
        return (if (sameDay) today else older).format(Date(time))
    }
}
