package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup
import org.json.JSONObject

/** Removes now the stored files that no file document refers to any more; answers how many. */
class CleanOrphanFilesAction(runtime: MxRuntime) extends RuntimeAdminAction("clean_orphan_files", runtime) {

  override def call(params: JSONObject): JSONObject = {
    requireRunning()
    val component = runtime.getMainComponent
    val connectionBus = component.connectionBus
    val cleanup = new UnreferencedFileCleanup(component.core, connectionBus, component.storageService, runtime.getInstanceId,
      component.runtimeConfiguration.performDeleteFromStorage, id => connectionBus.isTransactionAlive(id), runtime.getLogger("FileDocuments"))
    new JSONObject().put("cleaned_up", cleanup.cleanup())
  }
}
