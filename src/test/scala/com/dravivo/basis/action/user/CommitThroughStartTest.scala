/*
 * Commits objects of the sample model and checks what the runtime does. The helper create builds
 * objects without storing them, and names reads the stored customer names back, sorted. The first
 * test drives commits through refused and checks what was stored afterwards. The second test
 * registers four action classes and three listeners, then compares the return value of each commit
 * with the shared log that the companion's actions write to.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.core.actionmanagement.{ActionListener, EventActionInfo}
import com.dravivo.m2ee.appcontainer.ThroughStart
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction, UserException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util
import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters._

/**
 * Commits through the started program (the sample model): the validation rules of the model refuse objects that break
 * them with data validation feedback and store nothing of the commit; the event actions of listeners registered on the
 * commit action run before, instead of and after it.
 */
class CommitThroughStartTest extends ThroughStart {
  import CommitThroughStartTest._

  def database: Map[String, Any] = Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "commit")

  /**
   * Sets each member in turn on a new object and commits nothing, so refused commits get objects
   * that were never stored.
   */
  private def create(context: IContext, entity: String, values: (String, Any)*): IDravivoObject = {
    val o = core.instantiate(context, entity)
    values.foreach { case (member, value) => o.setValue(context, member, value) }
    o
  }

  private def names(context: IContext): Seq[String] =
    // Sorted so the check does not depend on the order the query returns.
    core.retrieveXPathQuery(context, "//Shop.Customer").asScala.map(_.getValue[String](context, "Name")).toSeq.sorted

  @Test
  def objectsThatBreakARuleAreRefusedWithFeedback(): Unit = {
    val context = core.createSystemContext()
    // Requires the commit to throw UserException whose feedback is also on the context's
    // validation list. Returns the first error field and its message.
    def refused(objects: IDravivoObject*): (String, String) = {
      val e = assertThrows(classOf[UserException], () => core.commit(context, objects.asJava))
      // Only the first error field is compared; for an unnamed customer that is Name.
      val (member, message) = e.getDataValidationFeedback().errorFields.asScala.head
      assertTrue(context.getDataValidationList().contains(e.getDataValidationFeedback()), "the feedback is on the context")
      (member, message)
    }
    // the valid customer of the same commit is not stored either
    assertEquals(("Name", "A customer needs a name."), refused(create(context, "Shop.Customer", "Name" -> "Ann"), create(context, "Shop.Customer")))
    // Ann was valid, but the commit failed as a whole, so nothing is stored.
    assertEquals(Nil, names(context))
    core.commit(context, create(context, "Shop.Customer", "Name" -> "Ann"))
    // Ann is stored now, so a second Ann breaks the uniqueness rule.
    assertEquals(("Name", "Another customer has this name."), refused(create(context, "Shop.Customer", "Name" -> "Ann")))
    // a specialization's name is checked against its generalization's objects, and within the commit
    assertEquals("Name", refused(create(context, "Shop.PremiumCustomer", "Name" -> "Ann"))._1)
    // Two Bobs in one commit clash with each other even though neither is stored yet.
    assertEquals("Name", refused(create(context, "Shop.Customer", "Name" -> "Bob"), create(context, "Shop.Customer", "Name" -> "Bob"))._1)
    assertEquals(("Name", "Another customer has this name."), refused(create(context, "Shop.Customer", "Name" -> "Dan"), create(context, "Shop.PremiumCustomer", "Name" -> "Dan", "Level" -> 1)))
    // Level 6 is refused, and level 5 is accepted next, so the upper bound is inclusive.
    assertEquals(("Level", "The level is from 1 to 5."), refused(create(context, "Shop.PremiumCustomer", "Name" -> "Cid", "Level" -> 6)))
    core.commit(context, create(context, "Shop.PremiumCustomer", "Name" -> "Cid", "Level" -> 5))
    // The PremiumCustomer Cid shows up in the //Shop.Customer query along with Ann.
    assertEquals(Seq("Ann", "Cid"), names(context))
  }

  @Test
  def listenersRunTheirActionsAroundOrInsteadOfTheCommit(): Unit = {
    // The action classes are registered before the listeners that name them by class name.
    Seq(classOf[Before], classOf[Refuse], classOf[Replace], classOf[After]).foreach(component.actionRegistry.registerUserAction(_))
    component.actionManager.register(new OrderListener)
    component.actionManager.register(new ReplacingListener)
    component.actionManager.register(new RefusingListener)
    val context = core.createSystemContext()
    def commit(statuses: String*): (Any, Seq[String]) = {
      // Clears the shared log so the result lists only this commit's actions.
      log.clear()
      val result = core.commit(context, statuses.map(status => create(context, "Shop.Order", "Status" -> status)).asJava)
      (result, log.asScala.toSeq)
    }
    // OrderListener matches any order, so Before and After both run, and After finds the order
    // stored.
    assertEquals(Seq("before", "after: stored"), commit("Open")._2)
    // ReplacingListener also matches, so Replace runs instead of the commit: Before still runs,
    // but After finds nothing stored.
    assertEquals(Seq("before", "replace", "after: not stored"), commit("Replaced")._2)
    // a before action that answers false stops the commit and the after actions
    assertEquals((null, Seq("before")), commit("Held"))
    // Before is called once per order. The Open order answers true, the Held one false, so the
    // whole commit returns null.
    assertEquals((null, Seq("before", "before")), commit("Open", "Held"))
    // one registered with raiseExceptionOnFalse fails the commit with that
    val e = assertThrows(classOf[DravivoRuntimeException], () => commit("Refused"))
    assertEquals(s"Before action '${classOf[Refuse].getName}' returned false, aborting main action execution.", e.getMessage)
    // Only the first Open order was stored; no order of the later commits was.
    assertEquals(Seq("Open"), core.retrieveXPathQuery(context, "//Shop.Order").asScala.map(_.getValue[String](context, "Status")).toSeq)
  }
}

object CommitThroughStartTest {
  /**
   * Kept in the companion so that actions the runtime builds from class names can write to it.
   */
  val log = new ConcurrentLinkedQueue[String]()

  class Before(context: IContext, order: IDravivoObject) extends UserAction[java.lang.Boolean](context) {
    /**
     * Answers false only for a Held order.
     */
    override def execute(): java.lang.Boolean = { log.add("before"); order.getValue[String](context, "Status") != "Held" }
  }

  class Refuse(context: IContext, order: IDravivoObject) extends UserAction[java.lang.Boolean](context) {
    override def execute(): java.lang.Boolean = false
  }

  class Replace(context: IContext, orders: util.List[IDravivoObject]) extends UserAction[util.List[IDravivoObject]](context) {
    setEventObjects(orders) // the objects its after actions get
    override def execute(): util.List[IDravivoObject] = { log.add("replace"); orders }
  }

  class After(context: IContext, order: IDravivoObject) extends UserAction[java.lang.Boolean](context) {
    override def execute(): java.lang.Boolean = {
      // Looks the order up by id through the session's core; a non-null result means the commit
      // stored it.
      val stored = context.asInstanceOf[Context].getSession().getComponent.core.retrieveId(context, order.getId()) != null
      log.add("after: " + (if (stored) "stored" else "not stored"))
      true
    }
  }

  /**
   * True when any event object is an order and, if a status is given, has that status; None
   * matches every order.
   */
  private def isOrder(action: CommitAction, status: Option[String] = None) = action.getEventObjects().asScala.exists(o =>
    o.getType() == "Shop.Order" && status.forall(_ == o.getValue[String](action.getContext(), "Status")))

  class OrderListener extends ActionListener[CommitAction](classOf[CommitAction]) {
    // Registered with false, so a false answer stops the commit without an exception.
    before.add(new EventActionInfo[java.lang.Boolean](classOf[Before].getName, false))
    after.add(new EventActionInfo[java.lang.Boolean](classOf[After].getName, false))

    override def check(action: CommitAction): Boolean = isOrder(action)
  }

  class ReplacingListener extends ActionListener[CommitAction](classOf[CommitAction]) {
    // Names the action that runs instead of the commit.
    replace = classOf[Replace].getName

    override def check(action: CommitAction): Boolean = isOrder(action, Some("Replaced"))
  }

  class RefusingListener extends ActionListener[CommitAction](classOf[CommitAction]) {
    // Registered with true, so Refuse's false answer makes the commit throw
    // DravivoRuntimeException.
    before.add(new EventActionInfo[java.lang.Boolean](classOf[Refuse].getName, true))

    override def check(action: CommitAction): Boolean = isOrder(action, Some("Refused"))
  }
}
