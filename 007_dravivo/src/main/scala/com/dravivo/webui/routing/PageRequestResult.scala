/*
 * Page request results come in two shapes: a model page alone, or a model page paired with an
 * identifier.
 */
package com.dravivo.webui.routing

import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.webui.model.forms.ModelPage

trait PageRequestResult

case class RequestedPage(page: ModelPage) extends PageRequestResult
case class RequestedPageWithId(page: ModelPage, id: DravivoIdentifier) extends PageRequestResult
