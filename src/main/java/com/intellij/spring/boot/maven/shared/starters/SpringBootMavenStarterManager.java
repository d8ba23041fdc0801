/*
 * Adds Spring Boot starter dependencies to Maven-based modules and reimports them. Plain
 * dependencies go one at a time through the project's DependencyModifierService, with an explicit
 * "compile" scope dropped first. Managed dependencies are written straight into the POM's
 * dependencyManagement section as BOM imports. The DOM model is read under a read action, then
 * every entry is added inside one write command before the file is saved. refresh forces a Maven
 * reimport of the module's project so the new entries take effect.
 */
package com.intellij.spring.boot.maven.shared.starters;

import com.intellij.buildsystem.model.unified.UnifiedCoordinates;
import com.intellij.buildsystem.model.unified.UnifiedDependency;
import com.intellij.externalSystem.DependencyModifierService;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.spring.boot.run.SpringBootRunBundle;
import com.intellij.spring.boot.starters.SpringBootStarterManager;
import com.intellij.util.xml.DomUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.idea.maven.dom.MavenDomProjectProcessorUtils;
import org.jetbrains.idea.maven.dom.MavenDomUtil;
import org.jetbrains.idea.maven.dom.model.MavenDomDependency;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;
import org.jetbrains.idea.maven.dom.model.MavenDomProperties;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

/**
 * Support for configuring modules with Spring Boot Starters in Maven projects.
 */
public class SpringBootMavenStarterManager implements SpringBootStarterManager {

  @Override
  public boolean supports(@NotNull Module module) {
    return MavenProjectsManager.getInstance(module.getProject()).isMavenizedModule(module);
  }

  @Override
  public void addDependency(@NotNull Module module, @NotNull UnifiedDependency dependency) {
    // Goes through the batch path so the same scope adjustment applies.
    addDependencies(module, List.of(dependency));
  }

  @Override
  public void addDependencies(@NotNull Module module, @NotNull Collection<UnifiedDependency> dependencies) {
    DependencyModifierService modifierService = DependencyModifierService.getInstance(module.getProject());
    for (UnifiedDependency dependency : dependencies) {
      modifierService.addDependency(module, adjustScope(dependency));
    }
  }

  @Override
  public void addManagedDependencies(@NotNull Module module, @NotNull Collection<ManagedDependency> dependencies) {
    // Returning early avoids opening a write command that would change nothing.
    if (dependencies.isEmpty()) return;

    // The model and its file are read under a read action and returned together as a pair. The
    // result is null when the module has no Maven project or POM model.
    Pair<MavenDomProjectModel, XmlFile> p = ReadAction.compute(() -> {
      MavenDomProjectModel projectModel = getProjectModel(module);
      if (projectModel == null) {
        return null;
      }

      XmlFile file = DomUtil.getFile(projectModel);
      return Pair.create(projectModel, file);
    });

    if (p == null) return;

    MavenDomProjectModel model = p.first;
    XmlFile file = p.second;
    // The command is bound to the POM file and carries a name for undo. All entries and the save
    // happen in this one command.
    WriteCommandAction.writeCommandAction(module.getProject(), file)
      .withName(SpringBootRunBundle.message("spring.boot.generate.starters.add.managed.dependency.command"))
      .run(() -> {
        for (SpringBootStarterManager.ManagedDependency dependency : dependencies) {
          addManagedDependency(dependency, model);
        }
        saveFile(file);
      });
  }

  @NotNull
  @Override
  public Promise<?> refresh(@NotNull Module module) {
    Project project = module.getProject();
    MavenProjectsManager projectManager = MavenProjectsManager.getInstance(project);
    MavenProject mavenProject = projectManager.findProject(module);
    // A rejected promise tells the caller there is no Maven project to reimport.
    if (mavenProject == null) return Promises.rejectedPromise();

    return projectManager.forceUpdateProjects(Collections.singleton(mavenProject));
  }

  @NotNull
  private static UnifiedDependency adjustScope(@NotNull UnifiedDependency dependency) {
    // "compile" is Maven's default scope, so it is replaced by a null scope and no scope tag gets
    // written. For example, scope "compile" keeps the coordinates with a null scope, while scope
    // "test" is returned unchanged.
    return "compile".equals(dependency.getScope()) ? new UnifiedDependency(dependency.getCoordinates(), null) : dependency;
  }

  @Nullable
  private static MavenDomProjectModel getProjectModel(@NotNull Module module) {
    MavenProject mavenProject = MavenProjectsManager.getInstance(module.getProject()).findProject(module);
    return mavenProject != null ? MavenDomUtil.getMavenDomProjectModel(module.getProject(), mavenProject.getFile()) : null;
  }

  private static void addManagedDependency(ManagedDependency dependency, MavenDomProjectModel model) {
    UnifiedCoordinates coordinates = dependency.dependency.getCoordinates();
    // An entry already managed with the same group and artifact is left alone, whatever its
    // version.
    if (findManagedDependency(coordinates, model) != null) {
      return;
    }

    String propertyName = dependency.getPropertyName();
    // The version goes into a property, and the dependency refers to it. For example, property
    // "x.version" with version "1.0" produces <x.version>1.0</x.version> and a version of
    // ${x.version}.
    addVersionProperty(model, propertyName, coordinates.getVersion());
    MavenDomDependency mavenDomDependency = model.getDependencyManagement().getDependencies().addDependency();
    mavenDomDependency.getGroupId().setStringValue(coordinates.getGroupId());
    mavenDomDependency.getArtifactId().setStringValue(coordinates.getArtifactId());
    mavenDomDependency.getVersion().setStringValue("${" + propertyName + "}");
    // A pom type with import scope inside dependencyManagement makes this a BOM import.
    mavenDomDependency.getType().setStringValue("pom");
    mavenDomDependency.getScope().setStringValue("import");
  }

  private static void addVersionProperty(MavenDomProjectModel model, String property, String version) {
    // A null version writes no property. A property that already exists under this name is kept
    // and not overwritten.
    if (version == null) return;
    MavenDomProperties properties = model.getProperties();
    XmlTag tag = MavenDomProjectProcessorUtils.findProperty(properties, property);
    if (tag == null) {
      // This creates the <properties> tag if the POM has none. The new child uses the namespace of
      // that tag.
      XmlTag propertiesTag = properties.ensureTagExists();
      XmlTag versionTag = propertiesTag.createChildTag(property, propertiesTag.getNamespace(), version, false);
      propertiesTag.add(versionTag);
    }
  }

  private static MavenDomDependency findManagedDependency(UnifiedCoordinates coordinates, MavenDomProjectModel model) {
    // Missing group or artifact IDs throw a NullPointerException here instead of matching nothing.
    String groupId = Objects.requireNonNull(coordinates.getGroupId());
    String artifactId = Objects.requireNonNull(coordinates.getArtifactId());
    for (MavenDomDependency d : model.getDependencyManagement().getDependencies().getDependencies()) {
      // Entries match on artifact and group IDs only, and the first match is returned.
      if (artifactId.equals(d.getArtifactId().getStringValue()) && groupId.equals(d.getGroupId().getStringValue())) {
        return d;
      }
    }
    return null;
  }

  private static void saveFile(PsiFile file) {
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(file.getProject());
    Document document = psiDocumentManager.getDocument(file);
    // Without a backing document, nothing is saved.
    if (document != null) {
      // Pending PSI changes are committed to the document before saving, so the text written to
      // disk includes the added entries.
      psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);
      FileDocumentManager.getInstance().saveDocument(document);
    }
  }
}
