package com.dravivo.integration.mapping

/**
 * The place of a mapping element in its document: the steps from the root, as the element's path
 * in the model writes them with "|" between (e.g. "(Object)|orders|(Array)|(Object)|total").
 */
final case class Path(steps: Vector[String]) {
  def isEmpty: Boolean = steps.isEmpty

  def parentPath: Path = Path(steps.dropRight(1))

  def lastStep: Option[String] = steps.lastOption

  def /(step: String): Path = Path(steps :+ step)

  def fullPath: String = steps.mkString(Path.Separator)

  override def toString: String = fullPath
}

object Path {
  val Separator = "|"

  def apply(): Path = Path(Vector.empty[String])

  /** The path written with "|" between its steps (null or empty: the root). */
  def parse(text: String): Path = Path(Option(text).toVector.flatMap(_.split('|').toVector).filter(_.nonEmpty))
}

/** The paths that stand for more than a place: the mapping's parameter. */
object KnownPaths {
  val `(parameter)`: Path = Path(Vector(com.dravivo.integration.model.KnownPath.`(parameter)`))
}
