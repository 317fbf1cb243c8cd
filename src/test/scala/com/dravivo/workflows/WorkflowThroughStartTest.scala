/*
 * Runs the real program on an HSQLDB database in a temporary folder and starts a workflow through
 * a microflow, as a user of the model would. It then reads the stored result back in two ways,
 * through the core's XPath and id queries and through the workflow persistence classes, and checks
 * that both agree. The second start checks that the stored workflow definition is reused rather
 * than stored again.
 */
package com.dravivo.workflows

import com.dravivo.m2ee.appcontainer.MainStartTest.{deleteFolder, startIn}
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.workflows.persistence.{Backend, EntityId, WorkflowContext}
import com.dravivo.workflows.persistence.domainmodel.WorkflowInstanceEntity
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.jdk.CollectionConverters._

/**
 * Starts the program on the sample model and calls its microflow OrderApproval.StartReview for a stored review: the
 * microflow's workflow call action starts the workflow OrderApproval.ReviewOrder, which runs from its start to its
 * end; the workflow, its activities and its definition are stored, and the workflow refers to the review; a second
 * start stores no second definition.
 */
class WorkflowThroughStartTest {

  @Test
  def aWorkflowOfTheSampleModelRunsToItsEndAndIsStored(): Unit = {
    // A fresh folder per run keeps the database and runtime files apart from other runs.
    val folder = Files.createTempDirectory("runtime-workflow").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "workflow"))
    // The finally block stops the runtime before it deletes the folder, so nothing in use is
    // removed.
    try {
      val core = running.runtime.getMainComponent.core
      val system = running.runtime.getMainComponent.createSystemContext()
      val review = core.instantiate(system, "OrderApproval.OrderReview")
      review.setValue(system, "Comment", "please check")
      // The review is committed first, so the workflow can refer to a stored object.
      core.commit(system, java.util.List.of(review))

      val returned = core.microflowCall("OrderApproval.StartReview").withParam("Review", review).execute[IDravivoObject](system)

      val workflows = core.retrieveXPathQuery(system, "//System.Workflow").asScala
      // Exactly one workflow may exist, so the microflow started no more than one.
      assertEquals(1, workflows.size)
      val workflow = workflows.head
      assertEquals(workflow.getId.toLong, returned.getId.toLong, "the microflow returns the stored workflow")
      assertEquals("OrderApproval.ReviewOrder", workflow.getValue[String](system, "Name"))
      assertEquals("Finished", workflow.getValue[String](system, "State"))
      assertEquals(review.getId.toLong, workflow.getValue[IDravivoIdentifier](system, "System.WorkflowContext_Workflow").toLong)
      // Reads the same workflow through the workflow layer, whose context must resolve to the
      // review.
      val (backend, workflowContext) = (Backend.fromRuntimeCore(core), WorkflowContext.fromRuntimeContext(system))
      val stored = WorkflowInstanceEntity.read(backend, workflowContext, EntityId.fromDravivoIdentifier(workflow.getId)).get
      assertEquals(Some(review.getId.toLong), stored.getContext(backend, workflowContext).map(c => EntityId.getDravivoIdentifier(c.getId).toLong),
        "the stored workflow's context is the review")

      val definition = core.retrieveId(system, workflow.getValue[IDravivoIdentifier](system, "System.Workflow_WorkflowDefinition"))
      assertEquals("OrderApproval.ReviewOrder", definition.getValue[String](system, "Name"))

      // Sorted by Index so that Start comes before End whatever order the query returns.
      val activities = core.retrieveXPathQuery(system, "//System.WorkflowActivity").asScala
        .map(a => (a.getValue[Integer](system, "Index").intValue, a.getValue[String](system, "Name"), a.getValue[String](system, "State"),
          a.getValue[IDravivoIdentifier](system, "System.WorkflowActivity_Workflow").toLong)).sortBy(_._1)
      assertEquals(Seq((0, "Start", "Finished", workflow.getId.toLong), (1, "End", "Finished", workflow.getId.toLong)), activities.toSeq)

      // a second start refers to the definition the first one stored
      val second = core.instantiate(system, "OrderApproval.OrderReview")
      core.commit(system, java.util.List.of(second))
      core.microflowCall("OrderApproval.StartReview").withParam("Review", second).execute[IDravivoObject](system)
      // After two starts there is still a single definition row, the one the first start stored.
      assertEquals(Seq(definition.getId.toLong), core.retrieveXPathQuery(system, "//System.WorkflowDefinition").asScala.map(_.getId.toLong).toSeq)
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}
