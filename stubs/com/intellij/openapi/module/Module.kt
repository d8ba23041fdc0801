// Stands in for the host's module: a name, its project and its content folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class Module(val name: String, val project: Project, val dir: String)
