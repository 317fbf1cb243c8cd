/*
 * Splits a location name into parts. The base splitter cuts once at one separator and gives at
 * most two parts, while the slash variant cuts at every slash.
 */
package com.dravivo.connectionbus.retrieve.query.oql

class LocationSplitter {
	def split(name: String): Array[String] = {
		def splitParts(name: String, i: Int) = {
			val part1: String = name.substring(0, i)
			val part2: String = name.substring(i + 1)
			val parts = new Array[String](2)
			parts(0) = part1
			parts(1) = part2
			parts
		}
		// Split on the last '/' when present, otherwise on the last '.'
		val index = if (name.contains('/'))
			name.lastIndexOf('/') else
			name.lastIndexOf('.')
		// For example, "a/b.c" gives ["a", "b.c"], "x.y.z" gives ["x.y", "z"], and a name with
		// neither separator comes back whole as a single element.
		if (index != -1) splitParts(name, index)
		else Array(name)
	}
}
class SlashLocationSplitter extends LocationSplitter {
	/**
	 * "a/b/c" gives three parts, and String.split drops trailing empty strings, so "a/" gives only
	 * ["a"].
	 */
	override def split(name: String): Array[String] = name.split("/")
}
