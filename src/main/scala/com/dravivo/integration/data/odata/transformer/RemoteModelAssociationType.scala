package com.dravivo.integration.data.odata.transformer

import com.dravivo.datastorage.model.Model.ModelAssociationType

/** A local association under the name of the navigation property that stands for it at the remote service. */
final case class RemoteModelAssociationType(association: ModelAssociationType, remoteName: String) extends ModelAssociationType(association) {
  override def name(): String = remoteName
}
