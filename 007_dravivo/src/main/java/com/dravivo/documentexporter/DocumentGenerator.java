/*
 * Exports documents built from model document templates and stores them as file content on a given
 * object. As an OSGi component it indexes, on each model-loaded event, the document templates of
 * every module in the loaded project by qualified name. Exports look templates up in that index,
 * so the event must arrive before an export can find a template. An export picks a document
 * backend by type, resolves page margins, renders through a DocumentTemplateRepresentator into a
 * stream and saves it under a name ending in the type's extension.
 */
package com.dravivo.documentexporter;

import com.google.common.collect.Maps;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.documents.PDFDocument;
import com.dravivo.documentexporter.documents.XFCDocument;
import com.dravivo.documentexporter.documents.XHTMLDocument;
import com.dravivo.documentexporter.focomponents.DocumentTemplateRepresentator;
import com.dravivo.documentexporter.model.ModelClassMap;
import com.dravivo.documentexporter.model.documenttemplates.ModelDocumentTemplate;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import scala.jdk.javaapi.CollectionConverters;

/**
 * The topic property subscribes this handler to model-loaded events; handleEvent still checks the
 * topic and ignores any other.
 */
@Component(immediate = true, property = "event.topics:String=com/dravivo/events/model/loaded")
public class DocumentGenerator implements EventHandler {

	public static final String DOCUMENT_EXPORTER = "DocumentExporter";
	private final ILogManager logManager;
	private final MxRuntime runtime;
	/**
	 * Filled only by handleEvent; a template whose qualified name is already present replaces the
	 * earlier entry.
	 */
	private final Map<String, ModelDocumentTemplate> documents = Maps.newHashMap();

	/**
	 * Assigned in the constructor, so getInstance returns null before activation and the latest
	 * activated component afterwards.
	 */
	private static DocumentGenerator instance;

	@Activate
	public DocumentGenerator(@Reference MxRuntime runtime, @Reference ILogManager logManager) {
		this.logManager = logManager;
		this.runtime = runtime;
		instance = this;

		ILogNode ln = logManager.getLogNode(DOCUMENT_EXPORTER);
		ln.trace("Initialized Document Generator lognode.");
		runtime.registerModelClasses(ModelClassMap.classes());
	}

	public ILogManager getLogManager() {
		return logManager;
	}

	public MxRuntime getRuntime() {
		return runtime;
	}

	public static DocumentGenerator getInstance() {
		return instance;
	}

	@Override
	public void handleEvent(Event event) {
		if(!EventConstants.ModelLoadedTopic().equals(event.getTopic())) {
			return;
		}

		for(ModelModule module : CollectionConverters.asJava(runtime.getModelProjectStore().getProject().modules())) {
			// The double cast through a raw List converts the module's document list to the
			// template list type.
			for(ModelDocumentTemplate doc : (List<ModelDocumentTemplate>) (List) module.getDocuments(ModelDocumentTemplate.class)) {
				documents.put(doc.getQualifiedName(), doc);
			}
		}
	}

	public static enum DocType {HTML, PDF, DOC, DOCX, RTF, ODT};

	/**
	 * Convenience method which exports document to <code>InputStream</code> and stores it into given object.
	 */
	public IDravivoObject exportToIDravivoObject(
			IContext context, 
			String templateQualifiedName,
			DocType docType,
			Map<String, List<IDravivoObject>> objects,
			IDravivoObject statOutputDoc,
			ILanguage language,
			Double marginTop,
			Double marginBottom,
			Double marginLeft,
			Double marginRight
	) throws CoreException {
		InputStream is = exportToInputStream(context, templateQualifiedName, docType, objects, language, marginTop, marginBottom, marginLeft, marginRight);
		String docName = (String) statOutputDoc.getValue(context, "Name");
		// The enum name is lowercased with Locale.ROOT so the result does not depend on the
		// default locale; DOCX gives ".docx".
		String extension = "." + docType.toString().toLowerCase(Locale.ROOT);
		if (docName != null) {
			// The length check keeps substring from a negative start. "report.PDF" with PDF
			// already ends in ".pdf" ignoring case and is kept; "report" becomes "report.pdf".
			if (docName.length() < extension.length() || !docName.substring(docName.length()-extension.length(), docName.length()).equalsIgnoreCase(extension)) {
				docName = docName + extension;
			}
		} else {
			// Without a Name the FileID value is concatenated as a string, so FileID 42 with PDF
			// gives "42.pdf".
			docName = statOutputDoc.getValue(context, "FileID") + extension;
		}
		runtime.getMainComponent().core().storeFileDocumentContent(context, statOutputDoc, docName, is);
		return statOutputDoc;
	}

	private InputStream exportToInputStream(
			IContext context, String templateQualifiedName, 
			DocType docType, 
			Map<String, List<IDravivoObject>> objects, 
			ILanguage language,
			Double marginTop,
			Double marginBottom,
			Double marginLeft,
			Double marginRight
	) throws CoreException {
		DocumentTemplateRepresentator representator;
		FOBasedDocument doc;

		// HTML uses the XHTML backend and PDF the PDF backend with the exporter log node. DOC,
		// DOCX, RTF and ODT share XFCDocument, which receives the type.
		switch (docType) {
		case HTML : 
			doc = new XHTMLDocument(); break;
		case PDF : 
			doc = new PDFDocument(logManager.getLogNode(DOCUMENT_EXPORTER)); break;
		case DOC : 
			doc = new XFCDocument(docType); break;
		case DOCX : 
			doc = new XFCDocument(docType); break;
		case RTF : 
			doc = new XFCDocument(docType); break;
		case ODT : 
			doc = new XFCDocument(docType); break;
		default : 
			throw new DravivoRuntimeException("Unknown document type " + docType);
		}

		// Only templates indexed by handleEvent are found; an unknown name fails with an unchecked
		// exception rather than CoreException.
		ModelDocumentTemplate template = documents.get(templateQualifiedName);
		if (template == null) {
			throw new DravivoRuntimeException("Document template not found: " + templateQualifiedName);
		}

		// Each null margin falls back to the template's value in inches; a given value overrides
		// it, so marginTop 0.5 wins over the template.
		double top = marginTop != null ? marginTop : template.marginTopInInch();
		double bottom = marginBottom != null ? marginBottom : template.marginBottomInInch();
		double left = marginLeft != null ? marginLeft : template.marginLeftInInch();
		double right = marginRight != null ? marginRight : template.marginRightInInch();

		representator = new DocumentTemplateRepresentator(runtime.getMainComponent(), doc, template, context, objects, language, top, bottom, left, right);

		return doc.exportToInputStream(representator);
	}
}
