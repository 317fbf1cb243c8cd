package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.configuration.{ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject
import org.osgi.service.event.{Event, EventAdmin}


/**
 * Updates settings of the running runtime: each parameter is a setting name with its new value.
 * They are sent as one configuration-updated event, which each settings group applies to its own
 * settings.
 */
class UpdateConfigurationAction(runtime: MxRuntime, configRegistry: ConfigurationRegistry, eventAdmin: EventAdmin)
  extends RuntimeAdminAction("update_configuration", runtime) {

  override def call(params: JSONObject): JSONObject = {
    if (eventAdmin == null)
      throw new AdminException("The runtime has no event admin to deliver configuration updates.", getName, 1, null)
    val values = new java.util.HashMap[String, AnyRef]()
    if (params != null) values.putAll(params.toMap)
    eventAdmin.sendEvent(new Event(ConfigurationEventHandler.ConfigurationUpdatedTopic, values))
    new JSONObject().put("updated", new java.util.TreeSet[String](values.keySet))
  }
}
