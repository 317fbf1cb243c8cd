package com.dravivo.storage.local

import java.io.{File, FileInputStream, FileNotFoundException, InputStream}
import java.nio.file.{Files, Path, StandardCopyOption}

import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.commons.io.input.BoundedInputStream

/**
 * Keeps each stored content as one file, named by its key, in a folder of the local file system
 * (the "files" folder under the runtime's data folder). Selected by the storage service name
 * "com.dravivo.storage.local".
 */
class LocalFileSystemStorageService(folder: File) extends StorageService {

  Files.createDirectories(folder.toPath)

  /**
   * Keys name files inside the folder only: a key with a path separator or ".." is refused.
   */
  private def pathOf(key: String): Path = {
    if (key == null || key.isEmpty || key.contains("/") || key.contains("\\") || key.contains(".."))
      throw new DravivoRuntimeException("Invalid storage key: '" + key + "'")
    folder.toPath.resolve(key)
  }

  override def doStore(key: String, content: InputStream): Unit = {
    val target = pathOf(key)
    // Written to a temporary file first, so a failed store never leaves half a file under the key.
    val temp = Files.createTempFile(folder.toPath, key, ".tmp")
    try {
      Files.copy(content, temp, StandardCopyOption.REPLACE_EXISTING)
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally Files.deleteIfExists(temp)
  }

  override def doRetrieve(key: String): InputStream = {
    val path = pathOf(key)
    if (!Files.exists(path)) throw new FileNotFoundException("No content stored under key '" + key + "'")
    new FileInputStream(path.toFile)
  }

  override def doRetrieve(key: String, start: Long, length: Long): InputStream = {
    val in = doRetrieve(key)
    var skipped = 0L
    while (skipped < start) {
      val n = in.skip(start - skipped)
      if (n <= 0) skipped = start else skipped += n
    }
    new BoundedInputStream(in, length)
  }

  override def getStoredSize(key: String): Long = {
    val path = pathOf(key)
    if (!Files.exists(path)) throw new FileNotFoundException("No content stored under key '" + key + "'")
    Files.size(path)
  }

  override def delete(key: String): Unit = Files.deleteIfExists(pathOf(key))

  override def toString: String = "Local file system storage, folder: " + folder.getAbsolutePath
}
