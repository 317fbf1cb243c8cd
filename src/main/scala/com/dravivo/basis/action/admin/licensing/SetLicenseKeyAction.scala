package com.dravivo.basis.action.admin.licensing

import com.dravivo.basis.action.admin.RuntimeAdminAction
import com.dravivo.basis.component.MxRuntime
import com.dravivo.core.licensing.LicenseException
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

/**
 * Installs the licence key given as "license_key". The licence check verifies it; a key that
 * cannot be verified is refused and the licence stays as it was.
 */
class SetLicenseKeyAction(runtime: MxRuntime) extends RuntimeAdminAction("set_license", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val key = requiredString(params, "license_key")
    val component = runtime.getMainComponent
    if (component == null)
      throw new AdminException("The licence is installed in a started runtime; start the runtime first.", getName, 1, null)
    try component.licenseUtil.setLicenseKey(key)
    catch {
      case e: LicenseException => throw new AdminException("The licence key was refused: " + e.getMessage, getName, 1, null)
    }
    new JSONObject(component.licenseUtil.getLicenseInfo)
  }
}
