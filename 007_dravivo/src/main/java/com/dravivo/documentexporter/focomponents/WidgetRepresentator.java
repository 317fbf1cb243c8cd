/*
 * Base class for widgets that turn model object data into XSL-FO elements inside the document's
 * shared XML DOM. The constructor takes the context, decimal formatter and locale-dependent
 * true/false captions from the document template representator, so every widget formats through
 * that shared state. getFormattedTextContent converts a member's value to display text by its
 * runtime type, handing numbers and dates to private helpers. getEnumImage and getImageSource
 * embed images as base64 data URIs, and the remaining setters add FO layout attributes to elements
 * that subclasses build in generateFO.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.member.DravivoBoolean;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelTableCell;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.images.ModelImage;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.webui.export.DateFormatHelper;
import com.dravivo.webui.model.forms.ModelDateFormat;
import com.dravivo.webui.model.forms.ModelFormattingInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public abstract class WidgetRepresentator extends FOComponent {
	protected org.w3c.dom.Document xmlDocument;
	/**
	 * Same instance as the representator's formatter; getFormattedNumber reconfigures it on every
	 * call, so its settings stay in place for every other user until the next call.
	 */
	protected DecimalFormat decimalFormatter;
	protected IContext context;
	/**
	 * Captions for true and false, resolved once per widget in the document's language through the
	 * system text key mapping.
	 */
	private final String booleanYes;
	private final String booleanNo;
	protected final ICore core;
	private final LocalComponent component;

	public WidgetRepresentator(LocalComponent component, FOBasedDocument document) {
		super(document);
		this.component = component;
		this.context = this.getDocumentTemplateRepresentator().context;
		this.xmlDocument = document.getXmlDocument();
		this.decimalFormatter = this.getDocumentTemplateRepresentator().decimalFormatter;
		this.core = component.core();
		this.booleanYes = this.core.getInternationalizedString(
				this.getDocumentTemplateRepresentator().getLanguageCode(),
				this.getDocumentTemplateRepresentator().getSystemTextKeyMapping().get("mxui.common.true"), new Object[0]
		);
		this.booleanNo = this.core.getInternationalizedString(
				this.getDocumentTemplateRepresentator().getLanguageCode(),
				this.getDocumentTemplateRepresentator().getSystemTextKeyMapping().get("mxui.common.false"),
				new Object[0]
		);
	}

	/**
	 * Each subclass builds its element in xmlDocument here; being package-private, it can only be
	 * implemented by subclasses in this package.
	 */
	abstract org.w3c.dom.Element generateFO() throws CoreException;

	/**
	 * Sums the defined widths of every column the cell spans, starting at the cell's index in
	 * cells. Example: widths [10, 20, 30] and a cell at index 1 with colSpan 2 give 20 + 30 = 50.
	 * The cell must be found in cells and its span must fit in definedWidths, or get throws
	 * IndexOutOfBoundsException.
	 */
	protected Double calculateWeight(List<Integer> definedWidths, List<ModelTableCell> cells, ModelTableCell columnName) {
		int highestPosition = cells.indexOf(columnName);
		Double totalWeight = (double) definedWidths.get(highestPosition);
		for(int i = 1; i < columnName.colSpan(); ++i) {
			totalWeight += definedWidths.get(i + highestPosition);
		}
		return totalWeight;
	}

	/**
	 * Minimum and maximum fraction digits are both set, so the digit count is fixed: 1234.5 with
	 * grouping and precision 2 prints as 1,234.50 under English-style symbols, and extra digits
	 * are rounded by the formatter's rounding mode.
	 */
	protected String getFormattedNumber(Object number, boolean grouping, int decimalPrecision) {
		this.decimalFormatter.setGroupingSize(3);
		this.decimalFormatter.setMinimumFractionDigits(decimalPrecision);
		this.decimalFormatter.setMaximumFractionDigits(decimalPrecision);
		this.decimalFormatter.setGroupingUsed(grouping);
		return this.decimalFormatter.format(number);
	}

	/**
	 * A null member or null value gives an empty string. formInfo is read only for decimal,
	 * integer, long and date-time members, so it may be null for the other types.
	 */
	protected String getFormattedTextContent(IDravivoObjectMember<?> attribute, ModelFormattingInfo formInfo) {
		String formattedText;
		if (attribute == null) {
			formattedText = "";
		} else if (attribute.getValue(this.context) == null) {
			formattedText = "";
		} else {
			if (attribute instanceof DravivoDecimal) {
				formattedText = this.getFormattedNumber(attribute.getValue(this.context), formInfo.groupDigits(),
						formInfo.decimalPrecision());
			} else {
				if (!(attribute instanceof DravivoInteger) && !(attribute instanceof DravivoLong)) {
					if (attribute instanceof DravivoBoolean) {
						if ((Boolean) attribute.getValue(this.context)) {
							formattedText = this.booleanYes;
						} else {
							formattedText = this.booleanNo;
						}
					} else if (attribute instanceof DravivoDateTime) {
						Date date = (Date) attribute.getValue(this.context);
						formattedText = this.getFormattedDate(date, formInfo, ((DravivoDateTime) attribute).shouldLocalize());
					} else if (attribute instanceof DravivoEnum) {
						DravivoEnum enumObj = (DravivoEnum) attribute;
						// An unknown enum key leaves textValue empty, and that empty key still
						// goes to the translation lookup.
						String mappedValue = (String) attribute.getValue(this.context);
						IMetaEnumValue currentValue = enumObj.getEnumeration().getEnumValues().get(mappedValue);
						String textValue = "";
						if (currentValue != null) {
							textValue = currentValue.getI18NCaptionKey();
						}
						formattedText = this.core
								.getInternationalizedString(this.getDocumentTemplateRepresentator().getLanguageCode(),
										textValue, new Object[0]);
					} else {
						formattedText = String.valueOf((Object) attribute.getValue(this.context));
					}
				} else {
					// Integers and longs reuse the decimal path with zero fraction digits, keeping
					// the form's grouping choice.
					formattedText = this.getFormattedNumber(attribute.getValue(this.context), formInfo.groupDigits(), 0);
				}
			}
		}

		return formattedText;
	}

	/**
	 * A non-empty custom pattern from the project store takes priority; otherwise the locale's
	 * short style for the model format is used. timeZoneFlag picks between the session time zone
	 * and UTC.
	 */
	private String getFormattedDate(Date targetDate, ModelFormattingInfo formatInformation, boolean timeZoneFlag) {
		Locale currentLocale = this.getDocumentTemplateRepresentator().locale;
		String customLocaleFormat = this.component.runtime().getModelProjectStore()
				.getCustomDateFormatPattern(this.getDocumentTemplateRepresentator().getLanguageCode(),
						DateFormatHelper.toMxDateFormat(formatInformation.dateFormat()),
						formatInformation.customDateFormat()
				);

		DateFormat dateFormat;
		if (!customLocaleFormat.isEmpty()) {
			try {
				dateFormat = DateUtils.createSimpleDateFormat(customLocaleFormat, currentLocale);
			} catch (Exception e) {
				// An unparsable custom pattern aborts formatting with an error that names the
				// pattern.
				throw new DravivoRuntimeException("Invalid custom dateformat: '" + customLocaleFormat + "'", e);
			}
		} else {
			dateFormat = this.getDateFormat(formatInformation.dateFormat(), currentLocale);
			if (dateFormat instanceof SimpleDateFormat) {
				// Widen two-digit years to four digits
				String base = ((SimpleDateFormat) dateFormat).toPattern();
				// For example M/d/yy becomes M/d/yyyy; a pattern that already has yyyy, or has no
				// year at all as in a time-only format, is unchanged but is still rebuilt through
				// DateUtils.
				if (!base.contains("yyyy")) {
					base = base.replace("yy", "yyyy");
				}

				dateFormat = DateUtils.createSimpleDateFormat(base, currentLocale);
			}
		}

		// Localized attributes are shown in the user's session zone; the others are printed in UTC
		// so the stored instant is not shifted.
		if (timeZoneFlag) {
			dateFormat.setTimeZone(TimeZoneUtil.getSessionTimeZone(this.context));
		} else {
			dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		}

		return dateFormat.format(targetDate);
	}

	private DateFormat getDateFormat(ModelDateFormat dateFormat, Locale loc) {
		// The literal 3 is DateFormat.SHORT; any model format besides these three throws.
		switch (dateFormat) {
		case DATE:
			return DateFormat.getDateInstance(3, loc);
		case TIME:
			return DateFormat.getTimeInstance(3, loc);
		case DATETIME:
			return DateFormat.getDateTimeInstance(3, 3, loc);
		default:
			throw new DravivoRuntimeException("Unknown date format '" + dateFormat + "'");
		}
	}

	/**
	 * The attribute must be a DravivoEnum. Returns null when the value is null or when its image is
	 * not in the document's image map.
	 */
	protected org.w3c.dom.Element getEnumImage(IDravivoObjectMember<?> attribute, String entity) {
		DravivoEnum enumAttribute = (DravivoEnum) attribute;
		org.w3c.dom.Element image = null;
		if (enumAttribute.getValue(this.context) != null) {
			// The enum value is resolved through the entity's meta primitive with the attribute's
			// name, and a key missing from the enumeration yields no image.
			IMetaEnumValue enumValue = this.getDocumentTemplateRepresentator().getMetaObject(entity)
					.getMetaPrimitive(attribute.getName()).getEnumeration().getEnumValues()
					.get(enumAttribute.getValue(this.context));
			ModelImage modelImage = enumValue == null ? null
					: this.getDocumentTemplateRepresentator().getImages().get(enumValue.getImage());
			if (modelImage != null) {
				image = this.xmlDocument.createElement("fo:external-graphic");
				image.setAttribute("src", getImageSource(new ByteArrayInputStream(modelImage.imageData()), modelImage.format()));
			}
		}

		return image;
	}

	/**
	 * Copies the stream from its current or reset position into a data URI of the form
	 * data:image/<picType>;base64,<data>. A null stream only logs a warning and returns an empty
	 * string. The stream is not closed here; the caller keeps ownership.
	 */
	protected static String getImageSource(InputStream image, String picType) {
		ILogNode logger = DocumentGenerator.getInstance().getLogManager().getLogNode("DocumentExporter");
		if (image == null) {
			logger.warn(
					"Image stream is null, the most likely cause is that a dynamic image is not available and there is no default image set. Output document won't contain image.");
			return "";
		} else {
			// Streams that support mark are rewound first, so a stream already read can be copied
			// again from its mark; a failed reset is only logged and the copy goes on from the
			// current position.
			if (image.markSupported()) {
				try {
					image.reset();
				} catch (IOException e) {
					logger.warn(e.getMessage());
				}
			}

			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				IOUtils.copy(image, bytes);
				String thumb = Base64.getEncoder().encodeToString(bytes.toByteArray());
				return "data:image/" + picType + ";base64," + thumb;
			} catch (IOException e) {
				// Read failures are rethrown unchecked, which stops the export.
				throw new DravivoRuntimeException(e);
			}
		}
	}

	/**
	 * Exactly one dimension is set: height when it is non-zero, otherwise width, so
	 * setImageSize(e, 0, 120) writes content-width="120px" and a non-zero height ignores the
	 * width.
	 */
	protected void setImageSize(org.w3c.dom.Element imgSettings, int imgHeight, int imgWidth) {
		if (imgHeight == 0) {
			imgSettings.setAttribute("content-width", imgWidth + "px");
		} else {
			imgSettings.setAttribute("content-height", imgHeight + "px");
		}

	}

	protected void setBlockProperties(org.w3c.dom.Element elem) {
		// Keeps runs of spaces as typed while still letting long lines wrap.
		elem.setAttribute("white-space-collapse", "false");
		elem.setAttribute("wrap-option", "wrap");
	}

	protected void setLineFeedTreatment(org.w3c.dom.Element elem) {
		// Line feeds in the text become line breaks in the output.
		elem.setAttribute("linefeed-treatment", "preserve");
	}
}
