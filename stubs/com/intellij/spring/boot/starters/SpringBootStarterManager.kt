// Stands in for the Spring Boot core's extension point that adds starters to a module's build.
package com.intellij.spring.boot.starters

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import org.jetbrains.concurrency.Promise

interface SpringBootStarterManager {
  fun supports(module: Module): Boolean

  fun addDependency(module: Module, dependency: UnifiedDependency)

  fun addDependencies(module: Module, dependencies: Collection<UnifiedDependency>)

  fun addManagedDependencies(module: Module, dependencies: Collection<ManagedDependency>)

  fun refresh(module: Module): Promise<*>

  // A BOM and the property that holds its version.
  class ManagedDependency(@JvmField val dependency: UnifiedDependency, val propertyName: String)
}
