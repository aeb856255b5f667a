/*
 * Suspends until the opened deferred completes, returning Unit or rethrowing its failure.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitOpened(opened: CompletableDeferred<Unit>) = opened.await()
