package com.dravivo.util.paths

/**
 * A path over the domain model from an entity along associations, as the model writes it:
 * "Shop.Order/Shop.Order_Customer/Shop.Customer" (the start entity, then association and entity of each step).
 * A path of the start entity alone ("Shop.Customer") is no reference path.
 */
final case class MetaObjectPath(startMetaObjectName: String, steps: List[MetaObjectPath.Step]) {

  def isReferencePath: Boolean = steps.nonEmpty

  /** The entity the path ends at. */
  def endMetaObjectName: String = steps.lastOption.map(_.metaObjectName).getOrElse(startMetaObjectName)

  /** The associations of the steps, e.g. "Shop.Order_Customer". */
  def associationPath: String = steps.map(_.associationName).mkString("/")

  /** The steps as an XPath continues with them, e.g. "Shop.Order_Customer/Shop.Customer". */
  def stepsPath: String = steps.map(step => s"${step.associationName}/${step.metaObjectName}").mkString("/")

  override def toString: String = (startMetaObjectName :: steps.map(step => s"${step.associationName}/${step.metaObjectName}")).mkString("/")
}

object MetaObjectPath {
  /** A step of a path: over the association to the entity. */
  final case class Step(associationName: String, metaObjectName: String)

  /** The steps of the parts (association, entity, association, entity, ...); None when they do not pair up. */
  private[paths] def steps(parts: List[String]): Option[List[Step]] =
    if (parts.size % 2 != 0) None else Some(parts.grouped(2).map { case List(association, entity) => Step(association, entity) }.toList)

  def apply(path: String): MetaObjectPath = path.split('/').toList match {
    case start :: rest => MetaObjectPath(start, steps(rest).getOrElse(throw new IllegalArgumentException(s"'$path' is no entity path.")))
    case Nil => throw new IllegalArgumentException(s"'$path' is no entity path.")
  }
}
