/*
 * Renders a data grid widget as an XSL-FO table inside a styled block. The table has a header row
 * of localized column captions, then one row per object that the document data cache returns for
 * the grid and the context object. Each data cell takes its style from the column's odd- or
 * even-row cell model. Its text or enum images come from the column's attribute path, which is
 * resolved on the row object itself or, when the path crosses to related objects, through the
 * cache.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGridCell;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGridColumn;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.MetaObjectPath;
import com.dravivo.webui.model.forms.ModelEnumFormat;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import scala.jdk.javaapi.CollectionConverters;

public class Datagrid extends WidgetRepresentator {

    /**
     * Row objects are fetched once, at construction, and their list order is the row order of the
     * table.
     */
    private final List<IDravivoObject> objects;
    private final ModelDataGrid datagrid;

    /**
     * The widget must be a ModelDataGrid or the cast throws; contextObjectId is handed unchanged
     * to the cache to select the rows.
     */
    public Datagrid(LocalComponent component,
                    FOBasedDocument foBasedDocument,
                    ModelWidget widget,
                    Long contextObjectId) {
        super(component, foBasedDocument);
        this.datagrid = (ModelDataGrid) widget;
        this.objects = getDocumentTemplateRepresentator().getDocumentDataCache()
            .getGridObjects(contextObjectId, widget);
    }

    /**
     * Header and data cells share the grid's cell padding, and every style string is rewritten
     * against the grid name before it is applied.
     */
    @Override
    public Element generateFO() throws CoreException {
        Element content = xmlDocument.createElement("fo:block");
        String style = rewriteCSSAttribute(datagrid.style().styleAsString(), datagrid.name());
        addCSSStyleToFOElement(content, style, datagrid.name());
        // header part
        Element headerRow = xmlDocument.createElement("fo:table-row");
        List<ModelDataGridColumn> mdcs = CollectionConverters.asJava(datagrid.columns());

        for (ModelDataGridColumn mdc : mdcs) {
            Element headerCell = xmlDocument.createElement("fo:table-cell");
            headerCell.setAttribute("vertical-align", "top");
            headerCell.setAttribute("padding", this.datagrid.cellPadding() + "pt");
            style = rewriteCSSAttribute(mdc.style().styleAsString(), datagrid.name());
            addCSSStyleToFOElement(headerCell, style, datagrid.name());
            Element headerBlock = xmlDocument.createElement("fo:block");
            setBlockProperties(headerBlock);
            // get the correct Text depending on current locale
            headerBlock.setTextContent(getDocumentTemplateRepresentator()
                    .getLanguageDependentContent(mdc.caption()));
            headerCell.appendChild(headerBlock);
            headerRow.appendChild(headerCell);
        }

        // data part
        Element table = Table.setupTable(xmlDocument, datagrid.getWeightsAsJavaIntegers());
        // The separate border model is needed for border-spacing to take effect, which puts the
        // configured cell spacing between cells.
        Element tbody = xmlDocument.createElement("fo:table-body");
        table.setAttribute("border-collapse", "separate");
        table.setAttribute("border-spacing", this.datagrid.cellSpacing() + "pt");
        // The header row is placed in the body before any data row, so it appears once at the top
        // of the table.
        tbody.appendChild(headerRow);

        // Counts data rows only, starting at 0; the header row is not included.
        int index = 0;
        for (IDravivoObject o : this.objects) {
            Element row = xmlDocument.createElement("fo:table-row");
            for (ModelDataGridColumn mdc : mdcs) {
                ModelDataGridCell mdgCell;
                // With striping on, rows at odd indexes use the even-rows cell, which must then be
                // present; for three objects, indexes 0 and 2 get oddRowsCell and index 1 gets
                // evenRowsCell.
                if (this.datagrid.enableStriping() && index % 2 != 0 && index != 0) {
                    mdgCell = mdc.evenRowsCell().get();
                } else {
                    mdgCell = mdc.oddRowsCell();
                }

                Element evenRowCell = xmlDocument.createElement("fo:table-cell");
                evenRowCell.setAttribute("padding", this.datagrid.cellPadding() + "pt");
                style = rewriteCSSAttribute(mdgCell.style().styleAsString(), datagrid.name());
                addCSSStyleToFOElement(evenRowCell, style, datagrid.name());
                Element evenRowCellBlock = xmlDocument.createElement("fo:block");
                setBlockProperties(evenRowCellBlock);
                evenRowCellBlock.setAttribute("vertical-align", "top");

                setCellContent(evenRowCellBlock, o, mdc);

                evenRowCell.appendChild(evenRowCellBlock);
                row.appendChild(evenRowCell);
            }
            tbody.appendChild(row);
            index++;
        }

        table.appendChild(tbody);
        content.appendChild(table);
        return content;
    }

    /**
     * The column's attribute path must carry a meta object path. A path with no steps names an
     * attribute of the row object itself; any other path is resolved by the data cache, which may
     * return several members.
     */
    private void setCellContent(Element evenRowCellBlock, IDravivoObject o, ModelDataGridColumn mdc) throws CoreException {
        AttributePath attrPath = AttributePath.apply(mdc.attributePath());
        MetaObjectPath objectPath = attrPath.metaObjectPath().get();
        List<?> steps = CollectionConverters.asJava(objectPath.steps());
        String objectType = null;
        List<IDravivoObjectMember<?>> values = new ArrayList<>();
        if (steps.size() == 0) {
            objectType = o.getType();
            values.add(o.getMember(context, attrPath.attributeName()));
        } else {
            // Enum images are then looked up against the type at the end of the path, not the row
            // object's type.
            objectType = objectPath.endMetaObjectName();
            values.addAll(getDocumentTemplateRepresentator().getDocumentDataCache().getDataGridColumnMembers(o, attrPath));
        }

        processMembers(values, evenRowCellBlock, objectType, mdc);
    }

    /**
     * Only the first member decides the image branch, taken when it is an enum and the column's
     * enum format is IMAGE; each value then adds its image, and null images are skipped.
     */
    private void processMembers(List<IDravivoObjectMember<?>> values, Element evenRowCellBlock, String objectType, ModelDataGridColumn mdc) {
        if (values.size() > 0 && values.get(0) instanceof DravivoEnum && mdc.formattingInfo().enumFormat() == ModelEnumFormat.IMAGE) {
            for (IDravivoObjectMember<?> val : values) {
                Element image = getEnumImage(val, objectType);
                if (image != null) {
                    evenRowCellBlock.appendChild(image);
                }
            }
        } else {
            StringBuilder valueString = new StringBuilder();
            int size = values.size();
            // A single value is formatted as is; several are joined with "; ". An empty list
            // leaves the block with empty text.
            if (size == 1) {
                valueString.append(getFormattedTextContent(values.get(0), mdc.formattingInfo()));
            } else {
                for (IDravivoObjectMember<?> val : values) {
                    valueString.append(getFormattedTextContent(val, mdc.formattingInfo())).append("; ");
                }
                if (valueString.length() > 0) {
                    // Drops the trailing separator: for "a; b; " the last ';' is at index 4, and
                    // delete(4, 6) leaves "a; b".
                    int i = valueString.lastIndexOf(";");
                    valueString.delete(i, i + 2);
                }
            }
            // Replaces any existing content of the block with the joined text.
            evenRowCellBlock.setTextContent(valueString.toString());
        }
    }
}
