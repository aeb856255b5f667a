/*
 * Binds MainViewModel.stopSession to one view model as a no-argument callback; each invoke casts
 * the stored receiver and calls stopSession.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package eu.renbelor.svremote

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StopSessionReference(viewModel: Any) :
  FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "stopSession", "stopSession()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as MainViewModel).stopSession()
  }
}
