package com.dravivo.workflows.internal

object EitherOps {
  implicit class EitherOps[L, R](either: Either[L, R]) {
    /** The right value, or what orElse gives for the left one (usually a throw). */
    def rightOrElse(orElse: L => R): R = either.fold(orElse, identity)
  }
}
