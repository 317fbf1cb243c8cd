package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.webui.WebUIException
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/** Checks and parameters of a microflow a client calls. */
object ExecuteMicroflowUtil {

  /** A client may call a microflow that allows one of its user's roles (role names qualified or not). */
  def isAuthorized(webUI: WebUI, context: ClientContext, microflow: ModelMicroflow): Boolean = {
    val roles = context.getSession().getUserRolesNames().asScala
    microflow.getAllowedUserRoles.asScala.exists(allowed => roles.exists(r => r == allowed || allowed.endsWith("." + r)))
  }

  /**
   * The parameter values the client sends: {"guid": "<id>"} is the object with that id, {"guids": [...]} the list of
   * the objects with those ids, JSON null no value, another value as it is (text, number, boolean).
   */
  def parseParameters(core: InternalCore, context: ClientContext, microflowName: String, params: JSONObject): Map[String, Any] =
    Option(params).toSeq.flatMap(_.keySet().asScala.toSeq).map { name =>
      def objectOf(id: String) = Option(core.retrieveId(context, core.createDravivoIdentifier(id)))
        .getOrElse(throw new WebUIException(s"The object $id given for parameter '$name' of '$microflowName' does not exist."))
      name -> (params.get(name) match {
        case v if JSONObject.NULL.equals(v) => null
        case o: JSONObject if o.has("guid") => objectOf(o.get("guid").toString)
        case o: JSONObject if o.has("guids") =>
          val ids = o.getJSONArray("guids")
          (0 until ids.length).map(i => objectOf(ids.get(i).toString)).asJava
        case other => other
      })
    }.toMap
}
