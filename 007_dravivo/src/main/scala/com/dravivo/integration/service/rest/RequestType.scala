/*
 * Pairs a path match with its runtime request and a session supplier that gives None unless one is
 * passed.
 */
package com.dravivo.integration.service.rest

import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.ISession

import scala.util.matching.Regex

case class RequestType(
    pathMatch: Regex.Match,
    request: IMxRuntimeRequest,
    activeSession: () => Option[ISession] = () => None
)
