package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.connectionbus.ConnectionBusImpl
import org.json.JSONObject

/** The caches of the runtime: the connection bus's query cache (whether it is on and how many queries it holds). */
class CacheStatisticsAction(component: LocalComponent, runtime: MxRuntime)
  extends RuntimeAdminAction("cache_statistics", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val result = new JSONObject()
    component.connectionBus match {
      case bus: ConnectionBusImpl if bus.getQueryCacheManager != null =>
        val cache = bus.getQueryCacheManager
        result.put("query_cache", new JSONObject().put("enabled", cache.isEnabled).put("size", cache.size))
      case _ =>
        result.put("query_cache", new JSONObject().put("enabled", false).put("size", 0))
    }
    result
  }
}
