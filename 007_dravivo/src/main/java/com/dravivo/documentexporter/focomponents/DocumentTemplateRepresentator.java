package com.dravivo.documentexporter.focomponents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.dataretrieval.DocumentDataCache;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataView;
import com.dravivo.documentexporter.model.documenttemplates.ModelDocumentTemplate;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelFooter;
import com.dravivo.documentexporter.model.documenttemplates.ModelHeader;
import com.dravivo.documentexporter.model.documenttemplates.ModelLineBreak;
import com.dravivo.documentexporter.model.documenttemplates.ModelPageBreak;
import com.dravivo.documentexporter.model.documenttemplates.ModelStaticImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelStaticLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelTable;
import com.dravivo.documentexporter.model.documenttemplates.ModelTemplateGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelTitle;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Turns a document template into an XSL-FO tree with two page masters, up to two page sequences,
 * and one body block per sequence that receives every top-level widget of that section.
 */
public class DocumentTemplateRepresentator extends FOComponent {

    private static final String FIRST_PAGE = "FirstPage";
    private static final String MAIN_PAGE = "MainPage";

    private final ModelDocumentTemplate documentTemplate;

    protected Locale locale;
    protected IContext context;
    protected DecimalFormat decimalFormatter;

    private final ProjectModelStore modelProjectStore;
    private final ComponentModelStore componentModelStore;
    private final DocumentDataCache documentDataCache;
    private final ILanguage language;

    private final double widthInInch;
    private final double heightInInch;

    private final double marginTopInInch;
    private final double marginBottomInInch;
    private final double marginLeftInInch;
    private final double marginRightInInch;

    private final LocalComponent component;

    public DocumentTemplateRepresentator(LocalComponent component,
                                         FOBasedDocument foBasedDocument,
                                         ModelDocumentTemplate documentTemplate,
                                         IContext context,
                                         Map<String, List<IDravivoObject>> dataObjects,
                                         ILanguage language,
                                         double marginTopInInch,
                                         double marginBottomInInch,
                                         double marginLeftInInch,
                                         double marginRightInInch) {
        super(foBasedDocument);
        this.component = component;
        this.modelProjectStore = component.runtime().getModelProjectStore();
        this.componentModelStore = component.store();
        this.language = language;
        // Locale.forLanguageTag expects BCP 47 hyphens, so a code such as "en_US" becomes "en-US".
        // Left with an underscore, the tag would not yield the intended locale.
        this.locale = Locale.forLanguageTag(this.language.getCode().replace('_','-'));
        this.decimalFormatter = (DecimalFormat) NumberFormat.getInstance(locale);
        // Numbers follow the project's decimal rounding mode instead of DecimalFormat's HALF_EVEN
        // default.
        this.decimalFormatter.setRoundingMode(component.projectStore().getProjectSettings().getModelSettings().getDecimalRoundingMode());
        this.documentTemplate = documentTemplate;
        this.context = context;
        this.heightInInch = Double.valueOf(this.documentTemplate.pageHeight());
        this.widthInInch = Double.valueOf(this.documentTemplate.pageWidth());

        this.marginTopInInch = marginTopInInch;
        this.marginBottomInInch = marginBottomInInch;

        this.marginLeftInInch = marginLeftInInch;
        this.marginRightInInch = marginRightInInch;

        this.documentDataCache = new DocumentDataCache(component, context, dataObjects);
    }

    public Element generate() throws CoreException {
        Document xmlDocument = this.foBasedDocument.getXmlDocument();
        Element root = xmlDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:root");

        Element layoutMasterSet = xmlDocument.createElement("fo:layout-master-set");

        LinkedHashMap<String, Element> masterPages = getSectionsByName(xmlDocument);
        for (Element masterPage : masterPages.values()) {
            layoutMasterSet.appendChild(masterPage);
        }
        // XSL-FO requires fo:layout-master-set before any fo:page-sequence inside fo:root. The
        // masters are attached here, and the sequences are appended at the end.
        root.appendChild(layoutMasterSet);

        Map<String, List<ModelWidget>> widgetsPerSection = getWidgetsPerSection(CollectionConverters.asJava(this.documentTemplate.toplevels()));

        // one page sequence per non-empty section
        LinkedHashMap<String, Element> flows = createSequencesForSections(xmlDocument, masterPages, widgetsPerSection);
        String lastSectionName = getLastSectionName(flows);

        // This flag is carried across sections. The first page ends with its page break, so a main
        // page that opens with another break still counts as a consecutive break.
        boolean lastItemWasPageBreak = false;
        for (Map.Entry<String, Element> entry : flows.entrySet()) {
            String sectionName = entry.getKey();
            Element flow = entry.getValue();

            // Header and footer fo:static-content must precede fo:flow in a page sequence, so they
            // are appended first. The first page gets them only when the template asks for it.
            if (!sectionName.equals(FIRST_PAGE) || this.documentTemplate.showHeaderAndFooterOnFirstPage()) {
                if (this.documentTemplate.header().nonEmpty()) {
                    flow.appendChild(createHeader(xmlDocument));
                }
                if (this.documentTemplate.footer().nonEmpty()) {
                    flow.appendChild(createFooter(xmlDocument));
                }
            }
            //body of a flow (necessary)
            Element body = xmlDocument.createElement("fo:flow");
            body.setAttribute("flow-name", "xsl-region-body");
            //only one block is allowed in the body
            Element content = this.foBasedDocument.getXmlDocument().createElement("fo:block");
            String style = rewriteCSSAttribute(this.documentTemplate.style().styleAsString(), this.documentTemplate.name());
            addCSSStyleToFOElement(content, style, this.documentTemplate.name());

            List<ModelWidget> widgets = widgetsPerSection.get(sectionName);
            // widgets is never null here, since every flow key was taken from widgetsPerSection.
            for (ModelWidget widget : widgets) {
                lastItemWasPageBreak = checkSpecialCaseForBlankPages(widget, content, lastItemWasPageBreak);
                Element element = render(widget, null);
                if (element != null) {
                    content.appendChild(element);
                }
            }

            // Only the last non-empty section gets the "terminator" block. This keeps the id
            // unique in the document, as XSL-FO requires, and places it after all body content.
            if (lastSectionName.equals(sectionName)) {
                // marks the end of the document content
                Element marker = this.foBasedDocument.getXmlDocument().createElement("fo:block");
                marker.setAttribute("id", "terminator");
                content.appendChild(marker);
            }

            body.appendChild(content);
            flow.appendChild(body);
        }

        for (Element flow : flows.values()) {
            root.appendChild(flow);
        }

        return root;
    }


    /**
     * Returns the key added last, or null when no section has widgets. In that case the loop in
     * generate never runs, so the null is never compared.
     */
    private String getLastSectionName(LinkedHashMap<String, Element> flows) {
        String lastSectionName = null;
        for (Map.Entry<String, Element> entry : flows.entrySet()) {
            String sectionName = entry.getKey();
            lastSectionName = sectionName;
        }
        return lastSectionName;
    }

    private Element createSimplePageMaster(Document xmlDocument, String name) {
        Element rootPageLayout = xmlDocument.createElement("fo:simple-page-master");
        rootPageLayout.setAttribute("master-name", name);
        // Right-to-left languages switch the page's writing mode to rl-tb.
        if (language.isRightToLeft()) {
            rootPageLayout.setAttribute("writing-mode", "rl-tb");
        }
        // Sizes are written as the double's text plus "in", so 8.5 gives "8.5in".
        rootPageLayout.setAttribute("page-width", this.widthInInch + "in");
        rootPageLayout.setAttribute("page-height", this.heightInInch + "in");

        // margins for updating Region-Body
        Element regionBody = xmlDocument.createElement("fo:region-body");
        regionBody.setAttribute("margin-top", this.marginTopInInch + "in");
        // Leaving space at the bottom of the page so as to accommodate area defined under region-before and region-after
        regionBody.setAttribute("margin-bottom", this.marginBottomInInch + "in");
        regionBody.setAttribute("margin-left", this.marginLeftInInch + "in");
        regionBody.setAttribute("margin-right", this.marginRightInInch + "in");
        rootPageLayout.appendChild(regionBody);

        // Region-before is the Header
        Element regionBefore = xmlDocument.createElement("fo:region-before");
        regionBefore.setAttribute("display-align", "before");
        regionBefore.setAttribute("region-name", "xsl-region-before");
        // The header's extent equals the body's top margin, so the header is drawn inside that
        // margin and does not overlap body content. The footer's extent matches the bottom margin
        // in the same way.
        regionBefore.setAttribute("extent", this.marginTopInInch + "in");
        rootPageLayout.appendChild(regionBefore);

        // Region-after is the Footer
        Element regionAfter = xmlDocument.createElement("fo:region-after");
        regionAfter.setAttribute("display-align", "after");
        regionAfter.setAttribute("region-name", "xsl-region-after");
        regionAfter.setAttribute("extent", this.marginBottomInInch + "in");
        rootPageLayout.appendChild(regionAfter);

        // Start and End regions are not used
        Element regionStart = xmlDocument.createElement("fo:region-start");
        regionStart.setAttribute("extent", this.marginLeftInInch + "in");
        rootPageLayout.appendChild(regionStart);
        Element regionEnd = xmlDocument.createElement("fo:region-end");
        regionEnd.setAttribute("extent", this.marginRightInInch + "in");
        rootPageLayout.appendChild(regionEnd);
        return rootPageLayout;
    }

    /**
     * Returns a {@link Map} that contains both "FirstPage" and "MainPage" as key and the corresponding page as value.
     *
     * @param xmlDocument the document that will contain the resulting {@link Map}
     * @return a prefilled {@link Map} with two keys that contain two pages with default values.
     */
    private LinkedHashMap<String, Element> getSectionsByName(Document xmlDocument) {
        // Both masters are always created, even for sections that stay empty. Insertion order puts
        // FirstPage before MainPage, and the page sequences follow that order.
        LinkedHashMap<String, Element> sections = Maps.newLinkedHashMap();
        String pageName = FIRST_PAGE;
        Element firstPage = createSimplePageMaster(xmlDocument, pageName);
        pageName = MAIN_PAGE;
        Element mainPage = createSimplePageMaster(xmlDocument, pageName);
        sections.put(FIRST_PAGE, firstPage);
        sections.put(MAIN_PAGE, mainPage);
        return sections;
    }

    /**
     * Creates a document flow for each of the sections within <code>masterPages</code>. However, skips generating a
     * section if it would be empty. This could result in only one page being generated, the first page being skipped
     * or only the main page of the document being generated.
     *
     * @param xmlDocument the Document that will contain the flows
     * @param masterPages a map filled with all the sections used within this template
     * @param widgetsPerSection a map filled the widgets that should be rendered per section
     * @return a map with all the resulting document flows
     */
    private LinkedHashMap<String, Element> createSequencesForSections(Document xmlDocument, Map<String, Element> masterPages, Map<String, List<ModelWidget>> widgetsPerSection) {
        LinkedHashMap<String, Element> flows = Maps.newLinkedHashMap();
        // the name of the section is the same as the name that references the section
        for (Map.Entry<String, Element> entry : masterPages.entrySet()) {
            String sectionName = entry.getKey();
            // skip over empty sections
            List<ModelWidget> widgets = widgetsPerSection.get(sectionName);
            // Relies on every master name being a key in widgetsPerSection. getWidgetsPerSection
            // always adds both keys, possibly with empty lists.
            if (widgets.size() > 0) {
                Element rootSequence = xmlDocument.createElement("fo:page-sequence");
                rootSequence.setAttribute("master-reference", sectionName);
                flows.put(sectionName, rootSequence);
            }
        }
        return flows;
    }

    /**
     * Builds a map of widgets linked to a section name. All widgets up to and including the first page break
     * belong to the first page, all later widgets belong to the main page.
     *
     * @param widgets an ordered list of the top level widgets of the template
     * @return a map with all the widgets that should be rendered per section
     */
    private LinkedHashMap<String, List<ModelWidget>> getWidgetsPerSection(List<ModelWidget> widgets) {
        LinkedHashMap<String, List<ModelWidget>> widgetsPerSection = Maps.newLinkedHashMap();
        List<ModelWidget> fp = Lists.newArrayList();
        widgetsPerSection.put(FIRST_PAGE, fp);

        List<ModelWidget> mp = Lists.newArrayList();
        widgetsPerSection.put(MAIN_PAGE, mp);

        // foundPageBreak stays true until the first page break has been added, that is, while the
        // first page is still being filled. With no page break at all, every widget lands on the
        // first page and the main page stays empty, so only one page sequence is made.
        boolean foundPageBreak = true;
        for (ModelWidget w : widgets) {
            if (foundPageBreak) {
                fp.add(w);
                if (w instanceof ModelPageBreak) {
                    foundPageBreak = false;
                }
            } else {
                mp.add(w);
            }
        }
        return widgetsPerSection;
    }


    private Element createFooter(Document xmlDocument) throws CoreException {
        Element footerStatic = xmlDocument.createElement("fo:static-content");
        footerStatic.setAttribute("flow-name", "xsl-region-after");

        ModelFooter footer = this.documentTemplate.footer().get();
        Element el = render(footer.widget().get(), null);
        if (el != null) {
            Element content = xmlDocument.createElement("fo:block");
            String style = this.rewriteCSSAttribute(this.documentTemplate.style().styleAsString(), this.documentTemplate.name());
            this.addCSSStyleToFOElement(content, style, this.documentTemplate.name());
            // Retained conditionality keeps the footer's bottom space where the block meets the
            // region edge; otherwise that space would be discarded there.
            content.setAttribute("space-after", footer.bottomMargin() + "in");
            content.setAttribute("space-after.conditionality", "retain");
            content.appendChild(el);
            footerStatic.appendChild(content);
        }
        return footerStatic;
    }

    private Element createHeader(Document xmlDocument) throws CoreException {
        // An fo:static-content is returned even when the header renders to null, and it is then
        // left empty.
        Element headerStatic = xmlDocument.createElement("fo:static-content");
        headerStatic.setAttribute("flow-name", "xsl-region-before");
        ModelHeader header = this.documentTemplate.header().get();
        Element el = render(header.widget().get(), null);
        if (el != null) {
            Element content = xmlDocument.createElement("fo:block");
            this.addCSSStyleToFOElement(content, this.rewriteCSSAttribute(this.documentTemplate.style().styleAsString(),
                this.documentTemplate.name()), this.documentTemplate.name());
            // Retained conditionality keeps the header's top space at the region edge in the same
            // way.
            content.setAttribute("space-before", header.topMargin() + "in");
            content.setAttribute("space-before.conditionality", "retain");
            content.appendChild(el);
            headerStatic.appendChild(content);
        }
        return headerStatic;
    }

    /**
     * Renders/Transforms one single Dravivo Web UI component, called widget into its corresponding fo component
     *
     * @param widget to be rendered
     * @param context to use for rendering an object
     * @return XML Element of a transformed element.
     * @throws CoreException in case of unsuccessful call
     */
    protected Element render(ModelWidget widget, Long context) throws CoreException {
        // Top-level, header and footer widgets get a null context, while data views pass their
        // object's id down to nested widgets. Unsupported widget types throw an unchecked
        // DravivoRuntimeException.
        WidgetRepresentator rep;

        if (widget instanceof ModelDataView) {
            rep = new Dataview(this.component, this.foBasedDocument, widget, context);

        } else if (widget instanceof ModelDataGrid) {
            rep = new Datagrid(this.component, this.foBasedDocument, widget, context);

        } else if (widget instanceof ModelTemplateGrid) {
            rep = new TemplateGrid(this.component, this.foBasedDocument, widget, context);

        } else if (widget instanceof ModelTable) {
            rep = new Table(this.component, this.foBasedDocument, widget, context);

        } else if (widget instanceof ModelStaticLabel) {
            rep = new StaticLabel(this.component, this.foBasedDocument, widget);

        } else if (widget instanceof ModelDynamicLabel) {
            rep = new DynamicLabel(this.component, this.foBasedDocument, widget, context);

        } else if (widget instanceof ModelTitle) {
            rep = new FormTitle(this.component, this.foBasedDocument, widget);

        } else if (widget instanceof ModelPageBreak) {
            rep = new PageBreak(this.component, this.foBasedDocument, widget);

        } else if (widget instanceof ModelLineBreak) {
            rep = new LineBreak(this.component, this.foBasedDocument, widget);

        } else if (widget instanceof ModelStaticImageViewer) {
            rep = new StaticImage(this.component, this.foBasedDocument, widget);

        } else if (widget instanceof ModelDynamicImageViewer) {
            rep = new DynamicImage(this.component, this.foBasedDocument, widget, context);

        } else {
            throw new DravivoRuntimeException(widget.getClass().getSimpleName() +
                " is currently not supported.");
        }

        return rep.generateFO();
    }

    public String getLanguageDependentContent(ModelText text) {
        // Texts are looked up by the string form of the text id, in the template's language.
        return this.component.core()
            .getInternationalizedString(this.language.getCode(), text.id().toString());
    }

    public boolean checkSpecialCaseForBlankPages(ModelWidget widget, Element content, boolean pageBreakWasPresent) {
        // Returns true only for a page break in DOC, DOCX, RTF or ODT output. For any other
        // document type or widget it returns false, which resets the caller's flag. When the break
        // directly follows another break, an empty one-column table with weight 100 is added
        // first, so these formats keep the blank page between the two breaks.
        if (widget instanceof ModelPageBreak) {
            // page-break-before has been set to "always" on an empty table that is put on page where content
            // has not been placed earlier.  This is only done for docx, rtf, doc and odt.
            if (this.foBasedDocument.getDocType() == DocumentGenerator.DocType.DOC ||
                this.foBasedDocument.getDocType() == DocumentGenerator.DocType.DOCX ||
                this.foBasedDocument.getDocType() == DocumentGenerator.DocType.RTF ||
                this.foBasedDocument.getDocType() == DocumentGenerator.DocType.ODT) {

                if (pageBreakWasPresent) {
                    // add an empty row into a table and keep its properties so that blank page could be
                    // inserted in the document. It is not necessary for pdf files.
                    Document xmlDocument = this.foBasedDocument.getXmlDocument();
                    List<Integer> weights = Lists.newArrayList();
                    weights.add(100);
                    Element table = Table.setupTable(xmlDocument, weights);
                    Element tbody = xmlDocument.createElement("fo:table-body");
                    Element row = xmlDocument.createElement("fo:table-row");
                    tbody.appendChild(row);
                    table.appendChild(tbody);
                    content.appendChild(table);
                }
                return true;
            }
        }
        return false;
    }

    public double getMarginLeftInInch() {
        return this.marginLeftInInch;
    }

    public double getMarginRightInInch() {
        return this.marginRightInInch;
    }

    public double getMarginTopInInch() {
        return this.marginTopInInch;
    }

    public double getMarginBottomInInch() {
        return this.marginBottomInInch;
    }

    public int getPPI() {
        return this.documentTemplate.ppi();
    }

    public double getHeightInInch() {
        return this.heightInInch;
    }

    public double getWidthInInch() {
        return this.widthInInch;
    }

    public String getDocumentTemplateName() {
        return this.documentTemplate.name();
    }

    public String getLanguageCode() {
        return this.language.getCode();
    }

    public DocumentDataCache getDocumentDataCache() {
        return this.documentDataCache;
    }

    public IMetaObject getMetaObject (String objectName) {
        return this.component.core().getMetaObject(objectName);
    }

    public Map<String, String> getSystemTextKeyMapping() {
        return this.modelProjectStore.getSystemTextKeyMapping();
    }

    public Map<String, ModelImage> getImages() {
        return CollectionConverters.asJava(this.componentModelStore.images());
    }
}
