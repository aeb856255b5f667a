/*
 * Suspends until the given gathering deferred completes, rethrowing its failure if it failed.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitGatheringComplete(gatheringComplete: CompletableDeferred<Unit>) = gatheringComplete.await()
