/*
 * Records diagnostic log lines for one app session and builds a text report from them. Callers put
 * commands on a bounded channel, and a single IO-dispatcher coroutine drains it in order. That
 * coroutine appends each entry to a DiagnosticStore in the no-backup files directory, or answers a
 * snapshot request with environment details, counters and the stored logs. Because the same
 * consumer produces the report, the report includes every entry queued before the request. event
 * never suspends; when the channel is full, the entry is discarded and counted as dropped.
 */
package com.lannerix.jennacalls.diagnostics

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class AppDiagnostics(
    context: Context,
) {
    /**
     * A random id is created for each instance and stamped on every entry and on the report.
     */
    private val session = UUID.randomUUID().toString()
    private val store = DiagnosticStore(File(context.noBackupFilesDir, "diagnostics"))
    private val reports = DiagnosticReport(context.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = Channel<Command>(capacity = 256)
    private val dropped = AtomicInteger()
    /**
     * Only consume reads or writes this field, so it needs no synchronization. dropped is atomic
     * because event can be called from any thread.
     */
    private var storageFailures = 0

    private sealed class Command {
        data class Entry(val text: String) : Command()
        data class Snapshot(val result: CompletableDeferred<String>) : Command()
    }

    /**
     * The consumer is launched before anything is queued. The environment is collected on a
     * separate coroutine, so its entry can land after other events.
     */
    init {
        scope.launch { consume() }
        event("app", "session_started")
        scope.launch {
            try {
                event("app", "session_environment\n${reports.environment()}")
            } catch (e: Exception) {
                event("app", "session_environment_failed", error = e)
            }
        }
    }

    fun event(
        component: String,
        event: String,
        operation: String = "-",
        error: Throwable? = null,
    ) {
        // An entry is WARN whenever an error is attached and INFO otherwise.
        val severity = if (error == null) "INFO" else "WARN"
        val entry = buildString {
            append(Instant.now()).append(' ').append(severity)
            append(" session=").append(session)
            append(" operation=").append(operation)
            append(' ').append(component).append(' ').append(event)
            if (error != null) append('\n').append(DiagnosticErrors.describe(error))
        }
        // trySend fails once 256 commands are waiting, and the entry is then lost and only
        // counted.
        if (queue.trySend(Command.Entry(entry)).isFailure) {
            dropped.incrementAndGet()
        }
    }

    /**
     * Unlike event, this call suspends until the channel has room. It returns once the consumer
     * has handled every earlier command.
     */
    suspend fun report(): String {
        val result = CompletableDeferred<String>()
        queue.send(Command.Snapshot(result))
        return result.await()
    }

    // Single consumer: all store access is serialized through the queue.
    private suspend fun consume() {
        for (command in queue) {
            when (command) {
                is Command.Entry ->
                    try {
                        store.append(command.text)
                    } catch (e: Exception) {
                        // A storage error is counted instead of rethrown, so one failed write does
                        // not stop the loop.
                        storageFailures++
                    }
                is Command.Snapshot ->
                    try {
                        val environment = reports.environment()
                        val logs = store.read()
                        command.result.complete(
                            buildString {
                                appendLine("Jenna Calls diagnostics v1")
                                appendLine("Generated: ${Instant.now()}")
                                appendLine("Current session: $session")
                                appendLine(environment)
                                appendLine("Recording failures: $storageFailures; dropped events: ${dropped.get()}")
                                appendLine("Recent logs (up to 96 KiB; oldest entries rotate out):")
                                append(logs)
                            },
                        )
                    } catch (e: Exception) {
                        // An error while building the report makes report() throw it, and the
                        // consumer keeps serving later commands.
                        command.result.completeExceptionally(e)
                    }
            }
        }
    }
}
