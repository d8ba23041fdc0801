// Stands in for the host's read actions: one thread here, so the action runs at once.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

  @JvmStatic fun <T, E : Throwable> computeBlocking(action: ThrowableComputable<T, E>): T = action.compute()
}

fun <T> runReadAction(action: () -> T): T = action()
