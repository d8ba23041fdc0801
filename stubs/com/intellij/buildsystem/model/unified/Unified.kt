// Stands in for the host's build-system-neutral dependency coordinates.
package com.intellij.buildsystem.model.unified

class UnifiedCoordinates(val groupId: String?, val artifactId: String?, val version: String?)

class UnifiedDependency(val coordinates: UnifiedCoordinates, val scope: String?)
