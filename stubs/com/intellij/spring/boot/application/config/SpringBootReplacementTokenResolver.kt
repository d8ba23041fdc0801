// Stands in for the Spring Boot core's extension point for @name@ replacement tokens in config files.
package com.intellij.spring.boot.application.config

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

abstract class SpringBootReplacementTokenResolver {
  abstract fun resolve(reference: PsiReference): List<PsiElement>

  abstract fun getVariants(reference: PsiReference): List<LookupElement>
}
