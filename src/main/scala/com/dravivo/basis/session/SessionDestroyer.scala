package com.dravivo.basis.session

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the cleanup of a session once: when the session is destroyed, or when the session has been
 * garbage collected (SessionPhantomReference). It holds the session weakly; once the session has
 * been collected its cleanup can no longer run and destroy only marks it done.
 */
class SessionDestroyer private[session] (session: Session) {

  private val reference = new WeakReference[Session](session)
  private val done = new AtomicBoolean(false)

  def destroy(): Unit =
    if (done.compareAndSet(false, true)) Option(reference.get).foreach(_.runCleanup())
}
