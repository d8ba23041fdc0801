// Stands in for the host's utility types.
package com.intellij.openapi.util

class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  companion object {
    @JvmStatic fun <A, B> create(first: A, second: B) = Pair(first, second)
  }
}

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}
