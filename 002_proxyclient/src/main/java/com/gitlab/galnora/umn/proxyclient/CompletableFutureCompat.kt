/*
 * A one-shot future that can be completed from any thread with a value, an error or a
 * cancellation, while other threads block in get. The outcome is stored in a queue of capacity
 * one, so only the first offer succeeds. The call that wins then runs or cancels an inner
 * FutureTask whose body reads the stored outcome, so FutureTask handles the blocking and wake-up
 * of waiting threads.
 */
package com.gitlab.galnora.umn.proxyclient

import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A glorified FutureTask which is completed by calling [complete], [completeExceptionally] or [cancel].
 * Only the first of these calls takes effect; subsequent calls return false.
 */
internal class CompletableFutureCompat<V> : Future<V> {
    /**
     * Each outcome exposes value; reading value rethrows the stored error, or throws
     * CancellationException for Cancel.
     */
    private sealed class Result<out V> {
        abstract val value: V
        class Ok<V>(override val value: V) : Result<V>()
        class Error(val e: Throwable) : Result<Nothing>() {
            override val value: Nothing
                get() = throw e
        }

        object Cancel : Result<Nothing>() {
            override val value: Nothing
                get() = throw CancellationException()
        }
    }

    /**
     * With capacity one, offer returns false once any outcome is stored, which is why later calls
     * return false and have no effect.
     */
    private val completion = LinkedBlockingQueue<Result<V>>(1)
    private val result = FutureTask {
        // Runs only after an outcome has been offered, so peek is not null here. An Error outcome
        // throws at this point, and FutureTask then reports it from get wrapped in
        // ExecutionException.
        completion.peek()!!.value
    }

    fun completeExceptionally(ex: Throwable): Boolean {
        val offered = completion.offer(Result.Error(ex))
        if (offered) {
            result.run()
        }
        return offered
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        val offered = completion.offer(Result.Cancel)
        if (offered) {
            result.cancel(mayInterruptIfRunning)
        }
        return offered
    }

    fun complete(value: V): Boolean {
        val offered = completion.offer(Result.Ok(value))
        if (offered) {
            result.run()
        }
        return offered
    }

    override fun isDone(): Boolean = !completion.isEmpty()
    override fun get(): V = result.get()
    override fun get(timeout: Long, unit: TimeUnit): V = result.get(timeout, unit)
    override fun isCancelled(): Boolean = completion.peek() == Result.Cancel
}
