/*
 * Binds MainViewModel.setRequestRemoteInput to one view model as a Boolean-taking callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package eu.renbelor.svremote

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Z in the signature string is the JVM descriptor for this boolean parameter.
 */
internal class SetRequestRemoteInputReference(viewModel: Any) :
  FunctionReferenceImpl(1, viewModel, MainViewModel::class.java, "setRequestRemoteInput", "setRequestRemoteInput(Z)V", 0), Function1<Boolean, Unit> {
  override fun invoke(enabled: Boolean) {
    (receiver as MainViewModel).setRequestRemoteInput(enabled)
  }
}
