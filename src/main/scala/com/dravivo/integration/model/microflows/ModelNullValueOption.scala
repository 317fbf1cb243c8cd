package com.dravivo.integration.model.microflows

/** How an export writes an empty value: leaves the element out or sends it as nil (null). */
sealed abstract class ModelNullValueOption(val name: String)

object ModelNullValueOption {
  case object LEAVEOUTELEMENT extends ModelNullValueOption("LEAVEOUTELEMENT")
  case object SENDASNIL extends ModelNullValueOption("SENDASNIL")

  val values: Seq[ModelNullValueOption] = Seq(LEAVEOUTELEMENT, SENDASNIL)

  def valueOf(name: String): ModelNullValueOption =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown null value option '$name'."))
}
