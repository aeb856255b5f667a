/*
 * Suspends the caller until the gathering deferred completes, returning Unit or rethrowing its
 * failure.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitGatheringCompleteSecond(gatheringComplete: CompletableDeferred<Unit>) = gatheringComplete.await()
