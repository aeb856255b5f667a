/*
 * Binds MainViewModel.createPairingCode to one view model as a Unit-returning callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package eu.renbelor.svremote

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.AdaptedFunctionReference

internal class CreatePairingCodeReference(viewModel: Any) :
  AdaptedFunctionReference(0, viewModel, MainViewModel::class.java, "createPairingCode", "createPairingCode()Lkotlinx/coroutines/Job;", 8), Function0<Unit> {
  /**
   * The returned Job is dropped, so callers cannot await or cancel the work.
   */
  override fun invoke() {
    (receiver as MainViewModel).createPairingCode()
  }
}
