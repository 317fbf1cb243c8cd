package com.dravivo.integration.importer

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.model.microflows.ModelCommitEnum

/**
 * What an import runs with: the import mapping, the object handed to it as its parameter, what to
 * do with objects not found (None: as the mapping says), whether the document is validated, the
 * most objects to import (None: all), whether the objects are committed, and whether a single
 * element is taken where the schema allows several.
 */
final case class ImportParameter(mapping: ModelImportMapping,
                                 parameterObject: Option[DravivoValue],
                                 objectHandlingBackup: Option[ModelObjectHandlingBackupEnum],
                                 isValidationRequired: Boolean,
                                 limit: Option[Int],
                                 commit: ModelCommitEnum,
                                 forceSingleOccurrence: Boolean)
