/*
 * Wraps a view model as a zero-argument function reference whose invoke calls its dismissMessage
 * method.
 */
package com.evlenor.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissMessageReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, EvleNorViewModel::class.java, "dismissMessage", "dismissMessage()V", 0),
    () -> Any? {
    override fun invoke() { (receiver as EvleNorViewModel).dismissMessage() }
}
