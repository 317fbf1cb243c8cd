package com.dravivo.basis.connectionbus

/**
 * Resolves a token text, such as "[%CurrentDateTime%]", to its value.
 */
trait TokenResolver {
  def resolve(input: String): TokenResolver.Resolved
}

object TokenResolver {

  /**
   * The value a token resolved to; null when the token has no value.
   */
  final case class Resolved(value: AnyRef)
}
