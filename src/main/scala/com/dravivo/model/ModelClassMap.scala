/*
 * Builds the registry the model reader uses to turn each JSON element of the model data file into
 * a model object, keyed by the element's type name. Each entry pairs a model class with a read
 * function that takes the element's JSONObject and a ModelReader; nested lists are read back
 * through the same reader with one of this object's type keys. Required fields use getString,
 * which throws a JSONException when the key is absent, while optional ones fall back to fixed
 * defaults. The core entries are merged with the microflow, integration and Kafka maps.
 */
package com.dravivo.model

import java.time.{LocalDateTime, ZoneOffset}
import java.util.Date

import com.dravivo.model.domainmodels._
import com.dravivo.model.projects.{ModelDocument, ModelModule, ModelProject, ModelProjectDocument}
import com.dravivo.model.scheduledevents.{ModelIntervalType, ModelScheduledEvent, ModelTimeZoneEnum}
import com.dravivo.model.security.{ModelProjectSecurity, ModelUserRole}
import com.dravivo.model.settings._
import com.dravivo.modelstorage.{ClassInfo, ModelElement, ModelReader}
import org.json.JSONObject

/**
 * The model element types of the core runtime and how each is read from the model data file (a JSON object per
 * element; see src/main/resources/model/sample-model.json). The runtime registers them before it loads the model.
 */
object ModelClassMap {

  /**
   * These keys index classes and are also passed to readAll for nested lists, so one key spelled
   * two ways splits a type in two.
   */
  val Project = "Projects$Project"
  val Module = "Projects$Module"
  val ProjectSettings = "Settings$ProjectSettings"
  val RuntimeSettings = "Settings$ModelSettings"
  val LanguageSettings = "Settings$LanguageSettings"
  val ProjectSecurity = "Security$ProjectSecurity"
  val UserRole = "Security$UserRole"
  val DomainModel = "DomainModels$DomainModel"
  val Entity = "DomainModels$Entity"
  val Attribute = "DomainModels$Attribute"
  val Association = "DomainModels$Association"
  val AccessRule = "DomainModels$AccessRule"
  val Index = "DomainModels$Index"
  val ValidationRule = "DomainModels$ValidationRule"
  val ScheduledEvent = "ScheduledEvents$ScheduledEvent"

  /** The runtime and language settings take their defaults where the model gives none. */
  def withDefaultParts(parts: List[ModelProjectSettingsPart]): ModelProjectSettings = {
    // A default part is added only when no part of that class is present, e.g. parts holding only
    // language settings get a runtime part with BCRYPT, HALFUP and "Etc/UTC" appended, and no
    // extra language part.
    val runtime = if (parts.exists(_.isInstanceOf[ModelRuntimeSettings])) Nil
      else List(new ModelRuntimeSettings(ModelHashAlgorithmType.BCRYPT, ModelRoundingMode.HALFUP, "", "", false, "Etc/UTC"))
    val languages = if (parts.exists(_.isInstanceOf[ModelLanguageSettings])) Nil else List(new ModelLanguageSettings("en_US", Nil))
    // The given parts keep their order, followed by any runtime default and then any language
    // default.
    new ModelProjectSettings(parts ::: runtime ::: languages)
  }

  /**
   * The shared type parameter ties the read function's result to the class it is registered with.
   */
  private def info[E <: ModelElement](cls: Class[E])(read: (JSONObject, ModelReader) => E): ClassInfo = ClassInfo(cls, read)

  /**
   * With Map ++, a key found in a later map replaces the entry from an earlier one.
   */
  val classes: Map[String, ClassInfo] = Map(
    Project -> info(classOf[ModelProject]) { (json, r) =>
      new ModelProject(
        json.getString("name"),
        r.text(json, "id"),
        r.text(json, "deploymentId"),
        r.readAll[ModelModule](json, "modules", Module),
        r.readAll[ModelProjectDocument](json, "documents", ProjectSettings))
    },
    Module -> info(classOf[ModelModule]) { (json, r) =>
      new ModelModule(json.getString("name"), r.readAll[ModelDocument](json, "documents", DomainModel))
    },
    ProjectSettings -> info(classOf[ModelProjectSettings]) { (json, r) =>
      // Every settings element passes through withDefaultParts, so its runtime and language parts
      // are filled in when the file leaves them out.
      ModelClassMap.withDefaultParts(r.readAll[ModelProjectSettingsPart](json, "parts", RuntimeSettings))
    },
    RuntimeSettings -> info(classOf[ModelRuntimeSettings]) { (json, r) =>
      // Each option falls back to a default when absent, so an empty object yields the same values
      // that withDefaultParts supplies.
      new ModelRuntimeSettings(
        ModelHashAlgorithmType.valueOf(json.optString("hashAlgorithm", "BCRYPT")),
        ModelRoundingMode.valueOf(json.optString("roundingMode", "HALFUP")),
        json.optString("afterStartupMicroflow", ""),
        json.optString("beforeShutdownMicroflow", ""),
        json.optBoolean("enableDataStorageOptimisticLocking", false),
        json.optString("scheduledEventTimeZoneCode", "Etc/UTC"))
    },
    LanguageSettings -> info(classOf[ModelLanguageSettings]) { (json, r) =>
      new ModelLanguageSettings(json.optString("defaultLanguageCode", "en_US"), r.strings(json, "languages"))
    },
    ProjectSecurity -> info(classOf[ModelProjectSecurity]) { (json, r) =>
      new ModelProjectSecurity(r.readAll[ModelUserRole](json, "userRoles", UserRole))
    },
    UserRole -> info(classOf[ModelUserRole]) { (json, r) =>
      new ModelUserRole(json.getString("name"), json.optString("description", ""))
    },
    DomainModel -> info(classOf[ModelDomainModel]) { (json, r) =>
      new ModelDomainModel(r.readAll[ModelEntity](json, "entities", Entity), r.readAll[ModelAssociation](json, "associations", Association))
    },
    Entity -> info(classOf[ModelEntity]) { (json, r) =>
      // An entity is stored unless "persistable" is false, and with no "remoteSource" object its
      // source stays null.
      new ModelEntity(
        json.getString("name"),
        r.text(json, "id"),
        r.text(json, "generalization"),
        json.optBoolean("persistable", true),
        r.readAll[ModelAttribute](json, "attributes", Attribute),
        r.readAll[ModelAccessRule](json, "accessRules", AccessRule),
        Option(json.optJSONObject("remoteSource")).map(r.read[ModelRemoteEntitySource](_, "Rest$ODataRemoteEntitySource")).orNull,
        r.readAll[ModelIndex](json, "indexes", Index),
        r.readAll[ModelValidationRule](json, "validationRules", ValidationRule))
    },
    Attribute -> info(classOf[ModelAttribute]) { (json, r) =>
      // A missing "length" reads as 0.
      new ModelAttribute(json.getString("name"), r.text(json, "id"), json.getString("type"), json.optInt("length", 0), r.text(json, "defaultValue"))
    },
    Association -> info(classOf[ModelAssociation]) { (json, r) =>
      new ModelAssociation(
        json.getString("name"),
        r.text(json, "id"),
        json.getString("parent"),
        json.getString("child"),
        json.optString("type", "Reference"),
        json.optString("owner", "Default"))
    },
    Index -> info(classOf[ModelIndex]) { (json, r) =>
      new ModelIndex(r.text(json, "id"), r.strings(json, "attributes"))
    },
    ValidationRule -> info(classOf[ModelValidationRule]) { (json, r) =>
      // a value is a literal, or {"attribute": "Module.Entity.Attribute"}
      def value(key: String) = json.opt(key) match {
        // json.opt returns null for an absent key, so the rule keeps no value for that bound.
        case null => null
        // For example, {"attribute": "Shop.Order.Total"} becomes ModelRuleValue(null,
        // "Shop.Order.Total").
        case attribute: JSONObject => ModelRuleValue(null, attribute.getString("attribute"))
        // Any other JSON value is kept as text, e.g. 5 becomes ModelRuleValue("5", null).
        case literal => ModelRuleValue(String.valueOf(literal), null)
      }
      // An absent "rangeType" stays null, while a given one is matched by ModelRangeType.valueOf
      // regardless of case and throws IllegalArgumentException when no name matches.
      new ModelValidationRule(
        json.getString("attribute"),
        json.getString("type"),
        json.optString("message", ""),
        json.optInt("maxLength", 0),
        Option(r.text(json, "rangeType")).map(ModelRangeType.valueOf).orNull,
        value("min"),
        value("max"),
        r.text(json, "regularExpression"),
        value("equalsTo"))
    },
    AccessRule -> info(classOf[ModelAccessRule]) { (json, r) =>
      // Create and delete are denied unless the file allows them.
      new ModelAccessRule(
        r.text(json, "id"),
        r.strings(json, "userRoles"),
        json.optBoolean("allowCreate", false),
        json.optBoolean("allowDelete", false),
        r.strings(json, "read"),
        r.strings(json, "write"),
        r.text(json, "xpath"))
    },
    ScheduledEvent -> info(classOf[ModelScheduledEvent]) { (json, r) =>
      // The start time is always fixed at offset UTC, whatever "timeZone" says. The time zone and
      // interval type are upper-cased before lookup, so "utc" and "day" are accepted, and a
      // missing interval reads as 0.
      new ModelScheduledEvent(
        json.getString("name"),
        json.optString("documentation", ""),
        json.getString("microflow"),
        // "yyyy-MM-ddTHH:mm:ss", read as UTC
        Date.from(LocalDateTime.parse(json.getString("startDateTime")).toInstant(ZoneOffset.UTC)),
        ModelTimeZoneEnum.valueOf(json.optString("timeZone", "UTC").toUpperCase),
        json.optInt("interval", 0),
        ModelIntervalType.valueOf(json.optString("intervalType", "DAY").toUpperCase))
    }
  ) ++ com.dravivo.model.microflows.MicroflowClassMap.classes ++ com.dravivo.integration.model.IntegrationClassMap.classes ++
    com.dravivo.integration.model.IntegrationDataClassMap.classes ++ com.dravivo.databroker.model.kafka.ModelConsumedKafkaService.classes
}
