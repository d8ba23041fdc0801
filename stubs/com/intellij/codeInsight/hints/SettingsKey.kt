// Stands in for the host's inlay hints settings.
package com.intellij.codeInsight.hints

class SettingsKey<T>(val id: String)

class NoSettings
