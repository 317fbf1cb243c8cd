/*
 * A phantom reference to a session that remembers its destroyer, so the session can be torn down
 * after collection.
 */
package com.dravivo.basis.session

import java.lang.ref.{ PhantomReference, ReferenceQueue }

import com.dravivo.systemwideinterfaces.core.ISession

class SessionPhantomReference protected[session](session: ISession, sessionDestroyer: SessionDestroyer,
                                                 queue: ReferenceQueue[ISession]) extends PhantomReference[ISession](session, queue) {

  def cleanup(): Unit = sessionDestroyer.destroy()
}
