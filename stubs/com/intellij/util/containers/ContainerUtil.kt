// Stands in for the host's collection helpers.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic fun <T> createMaybeSingletonList(element: T?): List<T> = listOfNotNull(element)

  @JvmStatic fun <T, R> map(collection: Collection<T>, mapping: (T) -> R): List<R> = collection.map(mapping)
}
