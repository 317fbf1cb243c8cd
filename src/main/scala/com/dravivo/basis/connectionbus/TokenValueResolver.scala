package com.dravivo.basis.connectionbus

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves the token values of one request. Each distinct token text is resolved once and the
 * value kept, so a token used several times in a request has one value throughout; `now` is the
 * moment the request started.
 */
class TokenValueResolver(underlying: TokenResolver, val now: Date) extends TokenResolver {

  private val resolved = new ConcurrentHashMap[String, TokenResolver.Resolved]()

  override def resolve(input: String): TokenResolver.Resolved =
    resolved.computeIfAbsent(input, (token: String) => underlying.resolve(token))
}
