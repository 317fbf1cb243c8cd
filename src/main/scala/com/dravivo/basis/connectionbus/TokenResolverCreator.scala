package com.dravivo.basis.connectionbus

import java.util.Date

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Creates token resolvers for the connection bus. The runtime supplies createTokenResolver (a
 * lambda from Java); the other creators are built on it.
 */
trait TokenResolverCreator {

  /**
   * A resolver for tokens used in the given context; recursionDepth counts how deep token
   * resolution is nested (0 at the top).
   */
  def createTokenResolver(context: IContext, recursionDepth: Int): TokenResolver

  /**
   * A resolver for the values of the tokens of one request, started at `now`.
   */
  def createTokenValueResolver(context: IContext, now: Date): TokenValueResolver =
    new TokenValueResolver(createTokenResolver(context, 0), now)

  /**
   * A resolver used while a query is analyzed, before it runs in a context: it tells what kind of
   * value each token gives.
   */
  def createTokenTypeResolver(): TokenResolver = createTokenResolver(null, 0)
}
