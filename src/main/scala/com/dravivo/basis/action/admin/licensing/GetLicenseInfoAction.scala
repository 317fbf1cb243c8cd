/*
 * Handles get_license_information by returning the main component's licence information as a JSON
 * object.
 */
package com.dravivo.basis.action.admin.licensing

import com.dravivo.basis.action.admin.RuntimeAdminAction
import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

/** What the installed licence grants, or that the runtime runs unlicensed (development edition). */
class GetLicenseInfoAction(runtime: MxRuntime) extends RuntimeAdminAction("get_license_information", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val component = runtime.getMainComponent
    // The main component exists only after the runtime has started, so before that the request
    // fails instead of returning nothing.
    if (component == null)
      throw new AdminException("The licence is read when the runtime starts; start the runtime first.", getName, 1, null)
    new JSONObject(component.licenseUtil.getLicenseInfo)
  }
}
