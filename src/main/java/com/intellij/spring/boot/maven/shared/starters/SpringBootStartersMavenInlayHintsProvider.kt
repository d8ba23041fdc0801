/*
 * Gives the Maven variant of the starters inlay hints provider its own settings key, leaving all
 * hint behavior to the shared base class.
 */
package com.intellij.spring.boot.maven.shared.starters

import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.spring.boot.run.starters.SpringBootStartersInlayHintsProviderBase

/**
 * A single key instance per file; NoSettings means the hint has no user-configurable options.
 */
private val INLAY_HINT_KEY = SettingsKey<NoSettings>("spring.boot.generate.starters.maven")

internal class SpringBootStartersMavenInlayHintsProvider : SpringBootStartersInlayHintsProviderBase() {
  override fun getKey(): SettingsKey<NoSettings> = INLAY_HINT_KEY
}
