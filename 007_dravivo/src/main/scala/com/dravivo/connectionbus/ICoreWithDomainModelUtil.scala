/*
 * Extends the core interface with access to a domain model utility.
 */
package com.dravivo.connectionbus

import com.dravivo.core.internal.ICore

trait ICoreWithDomainModelUtil extends ICore {
  def domainModelUtil: IDomainModelUtil
}
