/*
 * Decides whether an exported element with no value is left out, written as nil, or treated as
 * required, from a null-value option and the mapping's optional and nillable flags.
 */
package com.dravivo.integration.exporter

import com.dravivo.integration.model.mappings.ModelMappingElement
import com.dravivo.integration.model.microflows.{ModelNullValueOption => NullValueOption}

sealed trait Optionality

case object IsOptional extends Optionality

case object IsNillable extends Optionality

case object IsRequired extends Optionality

object Optionality {
  def apply(nullValueOption: NullValueOption, mapping: ModelMappingElement): Optionality =
    // A minOccurs of 0 counts as optional.
    Optionality(nullValueOption, mapping.getMinOccurs == 0, mapping.getNillable)

  def apply(nullValueOption: NullValueOption,
            isOptional: Boolean,
            isNillable: Boolean): Optionality =
    // Optional but not nillable gives IsOptional; optional and nillable gives IsOptional only with
    // LEAVEOUTELEMENT, else IsNillable; nillable alone gives IsNillable; neither gives IsRequired.
    if ((isOptional && !isNillable) || (nullValueOption == NullValueOption.LEAVEOUTELEMENT && isOptional && isNillable))
      IsOptional
    else if (isNillable)
      IsNillable
    else
      IsRequired
}
