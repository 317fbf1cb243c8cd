/*
 * Maps a model entity to an optional RemoteSource pairing its remote source name with its
 * document.
 */
package com.dravivo.connectionbus.retrieve

import java.util.Optional

import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.handler.RemoteSource
import com.dravivo.datastorage.model.Model

class RemoteSources(getDataSourceQueryHandler: String => Optional[DataSourceQueryHandler])
  extends (Model.ModelEntityType => Option[RemoteSource]) {

  override def apply(entity: Model.ModelEntityType): Option[RemoteSource] =
    // Some only when both name and document are defined; either missing yields None.
    entity.remoteSource.flatMap { remoteSourceName =>
      entity.remoteSourceDocument.map(remoteSource => new RemoteSource(remoteSourceName, remoteSource))
    }
}
