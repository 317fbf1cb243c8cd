package com.dravivo.webui.actions

import com.dravivo.core.conf.Configuration
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.webui.WebUIException
import org.json.JSONObject

/** Helpers of the client and microflow actions of the web UI. */
object ActionUtil {

  /** The entity an XPath query retrieves: "//Module.Entity[...]" gives "Module.Entity". */
  def getObjectType(xpath: String): String = {
    val path = xpath.trim.stripPrefix("//")
    val end = path.indexWhere(c => c == '[' || c == '/' || c.isWhitespace)
    val entity = if (end < 0) path else path.substring(0, end)
    if (entity.isEmpty || !entity.contains('.')) throw new WebUIException(s"'$xpath' does not start with an entity.")
    entity
  }

  /**
   * The sorting under key in options: an array of [member, direction] pairs, e.g. [["Name", "asc"], ["Age", "desc"]];
   * none when the key is missing.
   */
  def parseSortSpec2(options: JSONObject, key: String): Seq[(String, ISortExpression.SortDirection)] =
    Option(options).flatMap(o => Option(o.optJSONArray(key))).toSeq.flatMap { sorts =>
      (0 until sorts.length).map { i =>
        val sort = sorts.getJSONArray(i)
        sort.getString(0) -> ISortExpression.SortDirection.parse(sort.getString(1))
      }
    }

  /** The objects without repeats (by id), in the order of their first appearance. */
  def deduplicate(objects: Iterable[IDravivoObject]): Seq[IDravivoObject] = objects.toSeq.distinctBy(_.getId().toLong())

  /** The path the client loads the page "Module.Page" from: "pages/Module/Page.page.xml". */
  def getPagePath(configuration: Configuration, pageName: String): String =
    "pages/" + pageName.replace('.', '/') + ".page.xml"
}
