package com.dravivo.integration.importer.mapping

import com.dravivo.integration.mapping.Path

/** An element of an import mapping as the importer reads the document: where it stands. */
trait Element {
  def path: Path
}
