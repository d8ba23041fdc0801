// Stands in for the Spring Boot core's starters inlay hints provider, which a build system's subclass gives its key.
package com.intellij.spring.boot.run.starters

import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey

abstract class SpringBootStartersInlayHintsProviderBase {
  abstract fun getKey(): SettingsKey<NoSettings>
}
