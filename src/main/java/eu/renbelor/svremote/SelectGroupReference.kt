/*
 * Binds MainViewModel.selectGroup to one view model as a callback taking a group id.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package eu.renbelor.svremote

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectGroupReference(viewModel: Any) :
  FunctionReferenceImpl(1, viewModel, MainViewModel::class.java, "selectGroup", "selectGroup(Ljava/lang/String;)V", 0), Function1<String?, Unit> {
  /**
   * Accepts null and forwards it unchanged to selectGroup.
   */
  override fun invoke(groupId: String?) {
    (receiver as MainViewModel).selectGroup(groupId)
  }
}
