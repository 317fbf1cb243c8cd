/*
 * Renders a data view by taking one object from the document data cache for the context object and
 * this view. It then renders the view's nested widget inside an fo:block, with that object's id as
 * the nested widget's context.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataView;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import org.w3c.dom.Element;

public class Dataview extends WidgetRepresentator {

    private final ModelDataView dataview;
    /**
     * May be null; it is passed unchanged to the cache lookup.
     */
    private final Long contextObjectId;

    public Dataview(LocalComponent component,
                    FOBasedDocument foBasedDocument,
                    ModelWidget widget,
                    Long contextObjectId) {
        super(component, foBasedDocument);
        this.dataview = (ModelDataView) widget;
        this.contextObjectId = contextObjectId;
    }

    /**
     * Returns null when the view has no nested widget, and the template's generate loop skips a
     * null element. Returns an empty block when the nested widget renders to null.
     */
    @Override
    public Element generateFO() throws CoreException {
        Element block = null;

        if (this.dataview.contents().widget().nonEmpty()) {
            block = this.foBasedDocument.getXmlDocument().createElement("fo:block");
            IDravivoObject newContext = this.getDocumentTemplateRepresentator()
                .getDocumentDataCache().getDataviewObject(contextObjectId, dataview);
            // If the cache finds no object, the nested widget gets a null context, the same as a
            // top-level widget.
            Element dataviewElement =  getDocumentTemplateRepresentator()
                .render(this.dataview.contents().widget().get(), newContext == null ? null : newContext.getId().toLong());
            if (dataviewElement != null) {
                block.appendChild(dataviewElement);
            }
        }

        return block;
    }
}
