package com.dravivo.connectionbus.mapping.names

/**
 * Shortens model names (such as "MyModule.Customer") to the length a database allows for the
 * names of its objects.
 */
object NameUtil {

  private val Separator = '.'

  /**
   * Returns the name unchanged when it fits in maxLength. Otherwise every dot-separated part keeps
   * its dots and is cut to a share of the room left that matches its share of the original length.
   * The characters that rounding down leaves over go one each to the parts with the shortest exact
   * share (on a tie, the later part first). When there is not even room for one character per
   * part, the name is simply cut at maxLength.
   */
  def shortenName(name: String, maxLength: Int): String = {
    if (name == null || name.length <= maxLength) {
      name
    } else if (maxLength <= 0) {
      ""
    } else {
      val parts = name.split(java.util.regex.Pattern.quote(Separator.toString), -1)
      val available = maxLength - (parts.length - 1)
      if (available < parts.length) {
        name.substring(0, maxLength)
      } else {
        val items = parts.zipWithIndex.map { case (part, index) =>
          val item = new NamePartItem
          item.originalNamePart = part
          item.index = index
          item.originalLength = part.length
          item
        }
        val totalLength = items.map(_.originalLength).sum
        items.foreach { item =>
          item.exactShortenedLength = item.originalLength.toFloat * available / totalLength
          item.shortenedLength = math.min(item.originalLength, math.floor(item.exactShortenedLength.toDouble).toInt)
        }

        val byExactLength = items.sorted(Ordering.comparatorToOrdering(new NamePartItemComparator(SortType.EXACT_LENGTH)))
        var remaining = available - items.map(_.shortenedLength).sum
        byExactLength.foreach { item =>
          if (remaining > 0 && item.shortenedLength < item.originalLength) {
            item.shortenedLength += 1
            remaining -= 1
          }
        }

        items.sorted(Ordering.comparatorToOrdering(new NamePartItemComparator(SortType.INDEX)))
          .map(item => item.originalNamePart.substring(0, item.shortenedLength))
          .mkString(Separator.toString)
      }
    }
  }
}
