/*
 * Binds MainViewModel.selectDevice to one view model as a callback taking a device id.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package eu.renbelor.svremote

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectDeviceReference(viewModel: Any) :
  FunctionReferenceImpl(1, viewModel, MainViewModel::class.java, "selectDevice", "selectDevice(Ljava/lang/String;)V", 0), Function1<String, Unit> {
  /**
   * The arity 1 passed to the base class matches this single parameter.
   */
  override fun invoke(deviceId: String) {
    (receiver as MainViewModel).selectDevice(deviceId)
  }
}
