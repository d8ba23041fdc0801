// Stands in for the host's promises: settled at once here.
package org.jetbrains.concurrency

class Promise<T>(val isSucceeded: Boolean)

object Promises {
  @JvmStatic fun <T> resolvedPromise() = Promise<T>(true)

  @JvmStatic fun <T> rejectedPromise() = Promise<T>(false)
}
