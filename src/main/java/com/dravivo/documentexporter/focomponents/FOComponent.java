package com.dravivo.documentexporter.focomponents;

import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A part of an FO document (the template or one of its widgets): it writes its elements into the document's XML and
 * turns the model's CSS styles into FO properties. A Java class, because its Java subclasses read its field.
 */
public abstract class FOComponent {
	protected final FOBasedDocument foBasedDocument;

	public FOComponent(FOBasedDocument foBasedDocument) {
		this.foBasedDocument = foBasedDocument;
	}

	/** The template being exported (set once the document's export has begun). */
	public DocumentTemplateRepresentator getDocumentTemplateRepresentator() {
		return foBasedDocument.getDocumentTemplateRepresentator();
	}

	/**
	 * The style's CSS declarations as FO properties ("name: value; ..."): names in lower case, "background" as
	 * "background-color"; a declaration without a value is left out with a warning naming the widget.
	 */
	protected String rewriteCSSAttribute(String style, String widgetName) {
		StringBuilder rewritten = new StringBuilder();
		for (String declaration : style.replaceAll("(?s)/\\*.*?\\*/", "").split(";")) {
			if (declaration.isBlank())
				continue;
			int colon = declaration.indexOf(':');
			if (colon < 0 || declaration.substring(colon + 1).isBlank()) {
				DocumentGenerator.getInstance().getLogManager().getLogNode(DocumentGenerator.DOCUMENT_EXPORTER)
					.warn("The style '" + declaration.trim() + "' of '" + widgetName + "' has no value; it is left out.");
				continue;
			}
			String name = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			rewritten.append(name.equals("background") ? "background-color" : name).append(": ")
				.append(declaration.substring(colon + 1).trim()).append("; ");
		}
		return rewritten.toString().trim();
	}

	/** Sets each property of the (rewritten) style on the element. */
	protected void addCSSStyleToFOElement(Element element, String style, String widgetName) {
		for (String declaration : style.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon > 0)
				element.setAttribute(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
		}
	}
}
