/*
 * Holds the gateway's observable state (connection, queue size, a capped log and four daily
 * counters) as StateFlows, and mirrors the log and counters to SharedPreferences. init must run
 * first: before it, updates reach only the flows and nothing is saved. Every counter update first
 * calls refreshDay, which zeroes the counters when the day key changes. A self-rescheduling
 * main-thread tick also calls refreshDay just after each midnight. The lock serialises the
 * read-modify-write of counters and log with their persisted copies.
 */
package com.alvidex.gateway.engine

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Observable state of the gateway and the activity inside the current day.
 *
 * Log and counters are persisted in SharedPreferences, so they are read back
 * on the next [init] and the log survives an app restart.
 */
object GatewayStatus {

    private const val PREFS = "passerelle_status"
    private const val KEY_LOG = "log"
    private const val KEY_DAY = "day"
    private const val KEY_SENT = "sent"
    private const val KEY_DELIVERED = "delivered"
    private const val KEY_FAILED = "failed"
    private const val KEY_INBOUND = "inbound"

    /** How many lines are kept in the persisted log. */
    private const val MAX_LOG = 50

    /** Max length kept for a log line. */
    private const val MAX_TEXT = 300

    /**
     * Null until init; being non-null is also the initialised flag, so writes made earlier are
     * never persisted.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(ConnState.STOPPED)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    private val _queued = MutableStateFlow(0)
    val queued: StateFlow<Int> = _queued.asStateFlow()

    private val _log = MutableStateFlow<List<LogEntry>>(emptyList())
    val log: StateFlow<List<LogEntry>> = _log.asStateFlow()

    private val _sentToday = MutableStateFlow(0)
    val sentToday: StateFlow<Int> = _sentToday.asStateFlow()

    private val _deliveredToday = MutableStateFlow(0)
    val deliveredToday: StateFlow<Int> = _deliveredToday.asStateFlow()

    private val _failedToday = MutableStateFlow(0)
    val failedToday: StateFlow<Int> = _failedToday.asStateFlow()

    private val _inboundToday = MutableStateFlow(0)
    val inboundToday: StateFlow<Int> = _inboundToday.asStateFlow()

    /** Day key (year * 1000 + day of year) to which the daily counters relate. */
    private var day = 0

    /** Guards the counters atomically (concurrent read-modify-write). */
    private val lock = Any()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Initialization. Idempotent: once initialized, a further call only
     * refreshes the day.
     */
    fun init(context: Context) {
        // The fast path reads prefs without the lock; prefs is assigned last, so a thread that
        // sees it non-null also sees the loaded values.
        if (prefs != null) {
            refreshDay()
            return
        }
        synchronized(lock) {
            // Checked again under the lock so that two concurrent first calls load the preferences
            // only once.
            if (prefs == null) {
                val p = context.applicationContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                _log.value = decodeLog(p.getString(KEY_LOG, null))
                day = p.getInt(KEY_DAY, 0)
                _sentToday.value = p.getInt(KEY_SENT, 0)
                _deliveredToday.value = p.getInt(KEY_DELIVERED, 0)
                _failedToday.value = p.getInt(KEY_FAILED, 0)
                _inboundToday.value = p.getInt(KEY_INBOUND, 0)
                prefs = p
            }
        }
        refreshDay()
        // Only the first, loading call gets here; a scheduling failure is ignored, and rollover
        // then happens only on a later refreshDay call.
        try {
            scheduleMidnight(midnightTick)
        } catch (_: Exception) {
        }
    }

    fun setState(newState: ConnState) {
        _state.value = newState
    }

    fun setQueued(count: Int) {
        // Negative counts are clamped, so -3 is shown as 0.
        _queued.value = count.coerceAtLeast(0)
    }

    /** Adds a timestamped line (kind: e.g. info / error). */
    fun log(kind: String, text: String) {
        val entry = LogEntry(System.currentTimeMillis(), kind, text.take(MAX_TEXT))
        synchronized(lock) {
            // Newest first: the new entry goes at index 0, then older ones until 50, so with 50
            // already stored the oldest is dropped.
            val list = ArrayList<LogEntry>(MAX_LOG)
            list.add(entry)
            for (e in _log.value) {
                if (list.size >= MAX_LOG) break
                list.add(e)
            }
            _log.value = list
            // The whole list is re-encoded and saved on every call.
            prefs?.edit()?.putString(KEY_LOG, encodeLog(list))?.apply()
        }
    }

    fun info(text: String) = log("info", text)

    fun error(text: String) = log("error", text)

    fun incrementSent() = increment(_sentToday, KEY_SENT)

    fun incrementDelivered() = increment(_deliveredToday, KEY_DELIVERED)

    fun incrementFailed() = increment(_failedToday, KEY_FAILED)

    fun incrementInbound() = increment(_inboundToday, KEY_INBOUND)

    /**
     * Resets the session activity (log, counters and queue size) for a fresh start.
     */
    fun resetForNewSession() {
        synchronized(lock) {
            _log.value = emptyList()
            _sentToday.value = 0
            _deliveredToday.value = 0
            _failedToday.value = 0
            _inboundToday.value = 0
            _queued.value = 0
            // clear() wipes every stored key, the log included; the current day key is written
            // back so the next init loads the same day and does not reset again.
            prefs?.edit()?.clear()?.putInt(KEY_DAY, todayKey())?.apply()
            day = todayKey()
        }
    }

    /**
     * Resets the counters when the day changes.
     */
    fun refreshDay() {
        synchronized(lock) {
            val key = todayKey()
            // Keys are unique per day because day of year never exceeds 366; day 32 of year Y
            // gives Y*1000+32.
            if (key != day) {
                day = key
                _sentToday.value = 0
                _deliveredToday.value = 0
                _failedToday.value = 0
                _inboundToday.value = 0
                prefs?.edit()
                    ?.putInt(KEY_DAY, key)
                    ?.putInt(KEY_SENT, 0)
                    ?.putInt(KEY_DELIVERED, 0)
                    ?.putInt(KEY_FAILED, 0)
                    ?.putInt(KEY_INBOUND, 0)
                    ?.apply()
            }
        }
    }

    /**
     * Increment and write happen under the lock, so that a concurrent
     * [resetForNewSession] cannot have an old counter value written back
     * to SharedPreferences.
     */
    private fun increment(flow: MutableStateFlow<Int>, key: String) {
        // Runs before taking the lock, so the first increment after midnight counts from zero, not
        // from yesterday's value.
        refreshDay()
        synchronized(lock) {
            val v = flow.value + 1
            flow.value = v
            // The day key is saved with the counter, keeping the stored pair consistent for the
            // next init.
            prefs?.edit()?.putInt(key, v)?.putInt(KEY_DAY, day)?.apply()
        }
    }

    private fun todayKey(): Int {
        val cal = Calendar.getInstance()
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Re-arms itself after each run, so there is one tick per day.
     */
    private val midnightTick = object : Runnable {
        override fun run() {
            refreshDay()
            scheduleMidnight(this)
        }
    }

    private fun scheduleMidnight(task: Runnable) {
        val now = Calendar.getInstance()
        // The target is tomorrow at 00:00:01, one second past midnight, so todayKey has already
        // changed when the tick runs.
        val next = (now.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 1)
            set(Calendar.MILLISECOND, 0)
        }
        // Removing the pending copy first keeps repeated scheduling from stacking several ticks.
        mainHandler.removeCallbacks(task)
        // The delay is never below one second.
        mainHandler.postDelayed(task, (next.timeInMillis - now.timeInMillis).coerceAtLeast(1000L))
    }

    private fun encodeLog(list: List<LogEntry>): String {
        val arr = JSONArray()
        for (e in list) {
            // Short keys t, k and x must match those read back in decodeLog.
            arr.put(JSONObject().put("t", e.time).put("k", e.kind).put("x", e.text))
        }
        return arr.toString()
    }

    private fun decodeLog(raw: String?): List<LogEntry> {
        if (raw.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<LogEntry>(arr.length())
            // At most 50 entries are read back; elements that are not objects are skipped, and a
            // missing kind becomes info.
            for (i in 0 until minOf(arr.length(), MAX_LOG)) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(LogEntry(o.optLong("t"), o.optString("k", "info"), o.optString("x")))
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }
}
