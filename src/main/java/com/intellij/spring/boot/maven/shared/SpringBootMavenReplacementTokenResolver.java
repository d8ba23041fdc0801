/*
 * Resolves and completes replacement tokens against Maven POM properties. Both entry points first
 * find the Maven DOM model of the project that contains the reference's element, and both return
 * an empty list when there is no such project or model. Resolution looks up the one property named
 * by the reference's canonical text. Completion turns every property collected for that model into
 * a lookup item.
 */
package com.intellij.spring.boot.maven.shared;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.spring.boot.application.config.SpringBootReplacementTokenResolver;
import com.intellij.util.containers.ContainerUtil;

import icons.OpenapiIcons;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.maven.dom.MavenDomProjectProcessorUtils;
import org.jetbrains.idea.maven.dom.MavenDomUtil;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;
import org.jetbrains.idea.maven.project.MavenProject;

final class SpringBootMavenReplacementTokenResolver extends SpringBootReplacementTokenResolver {

  @NotNull
  @Override
  public List<PsiElement> resolve(final PsiReference reference) {
    final MavenDomProjectModel projectModel = getMavenDomProjectModel(reference);
    if (projectModel == null) return Collections.emptyList();

    // The property is searched for by the reference's canonical text. A null tag makes the list
    // below empty rather than holding a null.
    final XmlTag tag = MavenDomProjectProcessorUtils.searchProperty(reference.getCanonicalText(), projectModel, reference.getElement().getProject());
    return ContainerUtil.createMaybeSingletonList(tag);
  }

  @NotNull
  @Override
  public List<LookupElement> getVariants(final PsiReference reference) {
    final MavenDomProjectModel mavenDomProjectModel = getMavenDomProjectModel(reference);

    if (mavenDomProjectModel == null) return Collections.emptyList();

    final Set<XmlTag> properties = MavenDomProjectProcessorUtils.collectProperties(mavenDomProjectModel, reference.getElement().getProject());

    // Each property tag becomes a lookup element with the repository library icon. The order
    // follows the iteration order of the collected set.
    return ContainerUtil.map(properties, (tag) -> LookupElementBuilder.create(tag).withIcon(OpenapiIcons.RepositoryLibraryLogo));
  }

  @Nullable
  private static MavenDomProjectModel getMavenDomProjectModel(final PsiReference reference) {
    // Null when the element is not inside a Maven project, which callers turn into an empty list.
    final MavenProject mavenProject = MavenDomUtil.findContainingProject(reference.getElement());
    if (mavenProject == null) return null;

    final Project project = reference.getElement().getProject();
    return MavenDomUtil.getMavenDomProjectModel(project, mavenProject.getFile());
  }
}
