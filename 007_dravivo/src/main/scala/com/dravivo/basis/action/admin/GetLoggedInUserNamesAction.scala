/*
 * Answers an admin request with how many users currently have a session and up to "limit" of their
 * names. Names are read from the database only while the runtime reports RUNNING; in any other
 * state the reply is a count of 0 and an empty list.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.JSONObject

import scala.jdk.CollectionConverters._

class GetLoggedInUserNamesAction(component: LocalComponent, runtime: MxRuntime)
  extends RuntimeAdminAction("get_logged_in_user_names", runtime) {

  override def call(params: JSONObject): JSONObject = {
    val reqLimit = params.optInt("limit", -1)

    def activeUsersFromDB(): (Int, Seq[String]) = {
      val core = component.core
      val systemContext = core.createSystemContext()

      // Only users that have a session are counted as logged in
      val activeUsers = core.retrieveXPathQuery(systemContext, "//System.User[System.Session_User/System.Session]")
        .asScala.toList

      mapToCountAndUserNames(activeUsers, { userNameContainer: IDravivoObject => userNameContainer.getValue[String](systemContext, "Name") })
    }

    def mapToCountAndUserNames(userNameContainer: List[IDravivoObject], toUserName: (IDravivoObject) => String) = {
      val count = userNameContainer.size
      // A missing "limit" defaults to -1, which returns every name, as does a limit above the
      // total: with 5 active users, limit 3 gives the first 3 names and limit 10 gives 5. Any
      // other negative limit gives an empty range and no names.
      val limit = if (reqLimit == -1 || reqLimit > count) count else reqLimit
      val userNames = for (i <- 0 until limit) yield toUserName(userNameContainer(i))
      (count, userNames)
    }

    val status = runtime.getStatus
    val (count, userNames) = if (IMxRuntime.RuntimeState.RUNNING == status) {
      activeUsersFromDB()
    } else {
      (0, List.empty)
    }

    // "count" is always the full number of active users, even when "users" has been cut short by
    // the limit.
    new JSONObject()
      .put("count", count)
      .put("users", userNames.asJava)
  }
}
