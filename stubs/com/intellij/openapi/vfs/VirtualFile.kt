// Stands in for the host's virtual file system: a file on disk by its path.
package com.intellij.openapi.vfs

class VirtualFile(val path: String)
