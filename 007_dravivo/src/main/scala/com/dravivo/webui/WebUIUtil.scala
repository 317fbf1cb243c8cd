/*
 * Web UI helpers: reading the project's decimal rounding mode from the session's model settings,
 * running code on a resource and then closing it, and splitting a character iterator into lines.
 */
package com.dravivo.webui

import java.math.RoundingMode

import com.dravivo.basis.action.Context

private object WebUIUtil {

  def getRoundingMode(context: Context): RoundingMode = {
		context.getSession.getComponent.projectStore().getProjectSettings.getModelSettings.getDecimalRoundingMode
  }

	/**
	 * Closes the resource after f returns or throws. A null resource is still passed to f but is
	 * not closed.
	 */
	def using[A <: AutoCloseable, B](resource: A)(f: A => B) =
		try {
			f(resource)
		} finally {
			if (resource != null) resource.close()
		}

	implicit class RichSource(val source: Iterator[Char]) extends AnyVal {

		// Splits into lines that keep their trailing '\n'; a final unterminated line is emitted last
		def splitLines: Iterator[String] = {
			// The map closure replaces this buffer after each newline, so the trailing check sees
			// only the unterminated remainder once the iterator is used up.
			var sb = new StringBuffer
			(
				source.map { c =>
					sb.append(c)
					if (c == '\n') {
						val res = Option(sb.toString)
						sb = new StringBuffer
						res
					} else {
						None
					}
				}.flatMap(_.toSeq)

			) ++ (if (sb.length > 0) Seq(sb.toString) else Seq.empty)
		}
	}

}
