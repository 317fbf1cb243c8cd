package com.dravivo.modelstorage

import java.io.{File, InputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.MessageDigest

import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.model.ModelClassMap
import com.dravivo.model.projects.{ModelModule, ModelProject}
import org.json.{JSONArray, JSONObject, JSONTokener}

import scala.util.Using

/**
 * Loads the project model from its data file (JSON: the project with its modules, domain models, settings and
 * security; see src/main/resources/model/sample-model.json) into the model store. Without a file it loads the
 * sample model shipped with the runtime. The System module the runtime's own entities live in ships with the
 * runtime too (model/System.json) and is added unless the project defines a module named System. The deployment id
 * is the one the file gives, or a digest of the loaded model texts, so that a changed model gets a new one.
 */
class ProjectModelStoreLoader(modelFile: Option[File], logManager: ILogManager) {

  private lazy val logger: ILogNode = logManager.getLogNode("ModelStore")

  def load(store: ProjectModelStore, registry: ModelClassRegistry, runtimeVersion: String): Unit = {
    // the core model types are always known; types registered by modules before the load take precedence
    val known = registry.getTypeNames
    registry.registerClasses(ModelClassMap.classes.filterNot { case (name, _) => known(name) })

    val (source, projectText) = modelFile match {
      case Some(file) =>
        if (!file.isFile) throw new ModelStoreException(s"The model file '${file.getAbsolutePath}' does not exist.")
        file.getAbsolutePath -> new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8)
      case None =>
        s"classpath:${ProjectModelStoreLoader.SampleModel}" -> ProjectModelStoreLoader.resourceText(ProjectModelStoreLoader.SampleModel)
    }
    logger.info(s"Loading the project model from $source (runtime version $runtimeVersion)...")

    val projectJson = parse(projectText, source)
    val modules = Option(projectJson.optJSONArray("modules")).getOrElse(new JSONArray())
    val definesSystem = (0 until modules.length()).exists(i => modules.getJSONObject(i).optString("name") == "System")
    val systemText = if (definesSystem) "" else ProjectModelStoreLoader.resourceText(ProjectModelStoreLoader.SystemModule)
    if (!definesSystem) {
      val systemModules = new JSONArray()
      systemModules.put(parse(systemText, s"classpath:${ProjectModelStoreLoader.SystemModule}"))
      (0 until modules.length()).foreach(i => systemModules.put(modules.get(i)))
      projectJson.put("modules", systemModules)
    }
    if (projectJson.optString("deploymentId", "").isEmpty)
      projectJson.put("deploymentId", ProjectModelStoreLoader.digest(projectText + systemText))

    val reader = new ModelReader(registry)
    val project = try reader.read[ModelProject](projectJson, ModelClassMap.Project)
    catch {
      case e: ModelStoreException => throw e
      case e: Exception => throw new ModelStoreException(s"The model in $source cannot be read: ${e.getMessage}", e)
    }
    store.setProject(project, reader.identified)

    val metaModel = store.getMetaModel
    logger.info(s"Loaded project '${project.getName}' (deployment ${project.getDeploymentID}): " +
      s"${project.getModules.size} modules, ${metaModel.metaObjects.size} entities, ${metaModel.metaAssociations.size} associations.")
  }

  private def parse(text: String, source: String): JSONObject =
    try new JSONObject(new JSONTokener(text))
    catch {
      case e: Exception => throw new ModelStoreException(s"The model in $source is no valid JSON: ${e.getMessage}", e)
    }
}

object ProjectModelStoreLoader {
  /** The sample model the runtime loads when no model file is set. */
  val SampleModel = "model/sample-model.json"

  /** The System module that ships with the runtime. */
  val SystemModule = "model/System.json"

  private def resourceText(name: String): String = {
    val stream: InputStream = Option(getClass.getClassLoader.getResourceAsStream(name))
      .getOrElse(throw new ModelStoreException(s"The resource '$name' is missing from the runtime."))
    Using.resource(stream)(s => new String(s.readAllBytes(), StandardCharsets.UTF_8))
  }

  private def digest(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)).take(16).map(b => f"${b & 0xff}%02x").mkString
}
