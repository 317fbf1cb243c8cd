package com.dravivo.m2ee.api

import org.json.JSONObject

/**
 * An action the app container runs on request from outside the process: it is found by its name and called
 * with the request's parameters; its result is the answer.
 */
trait AdminAction {
  def getName: String

  @throws[AdminException]
  def call(params: JSONObject): JSONObject
}
