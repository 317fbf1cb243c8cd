/*
 * Answers the about request: a JSON object with the runtime's name, implementation version, Java
 * version and about text, plus project ids when a project is loaded.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.core.conf.RuntimeVersion
import org.json.JSONObject

/** Tells what runs here: the runtime's name and version, the Java version and the about text. */
class AboutAction(runtime: MxRuntime) extends RuntimeAdminAction("about", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val result = new JSONObject()
      .put("name", "Dravivo Runtime")
      .put("version", String.valueOf(RuntimeVersion.getImplementationVersion))
      .put("java_version", System.getProperty("java.version"))
      .put("about", runtime.getAboutText)
    // The store or its project may be null; then project_id and deployment_id are simply left out
    // of the answer.
    Option(runtime.getModelProjectStore).flatMap(store => Option(store.getProject)).foreach { project =>
      result.put("project_id", String.valueOf(project.getId))
      result.put("deployment_id", String.valueOf(project.getDeploymentID))
    }
    result
  }
}
