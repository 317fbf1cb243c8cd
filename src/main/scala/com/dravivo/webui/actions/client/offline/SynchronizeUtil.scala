package com.dravivo.webui.actions.client.offline

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.actions.client.SyncFailure
import com.dravivo.webui.jsonserialization.MemberChange

/** Applies and commits the changes an offline client synchronizes. */
trait SynchronizeUtil {

  /** Sets the object's members to the changed values; the validation failure, if any. */
  def change(core: InternalCore, context: Context, obj: IDravivoObject, changes: Seq[(String, MemberChange)]): Option[SyncErrorMessage]

  /** Commits the objects with the ids; the failures (objects not found, failed commits). */
  def commit(core: InternalCore, context: Context, ids: Set[IDravivoIdentifier]): Set[SyncFailure]

  /** The rejected (Left) and the accepted (Right) items, each in their order. */
  def partition[L, R](items: Seq[Either[L, R]]): (Seq[L], Seq[R]) =
    (items.collect { case Left(l) => l }, items.collect { case Right(r) => r })
}
