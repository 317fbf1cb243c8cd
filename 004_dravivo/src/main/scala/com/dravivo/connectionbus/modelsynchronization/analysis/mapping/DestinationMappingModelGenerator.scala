/*
 * Builds a destination model by stripping unique constraints and foreign-key names, then renaming
 * tables, columns and sequences through the implicit mapper.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.connectionbus.mapping.Mapper

private[modelsynchronization] object DestinationMappingModelGenerator {
  def generateDestinationMappingModel(sourceMappingModel: MappingModel)(implicit destinationMapper: Mapper): MappingModel = {
    import DestinationMappingModelGeneratorExt._

    // Stripping must come first, since destination mapping expects a model without indices or
    // constraints.
    sourceMappingModel.withoutIndicesAndConstraints.withDestinationMapping
  }
}
