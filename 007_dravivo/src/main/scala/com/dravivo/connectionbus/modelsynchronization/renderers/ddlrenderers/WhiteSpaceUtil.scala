/*
 * Builds DDL indentation from the platform line separator and tab characters, either appending to
 * a builder or returning a new String.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import scala.annotation.tailrec

object WhiteSpaceUtil {
  private val Tab = '\t'
  private val NewLine = System.lineSeparator()
  val NewLineTab: String = NewLine + Tab

  def addNewLine(s: StringBuilder): StringBuilder = s.append(NewLine)
  def addNewLineWithTab(s: StringBuilder): StringBuilder = s.append(NewLineTab)
  def addTabs(s: StringBuilder, tabCount: Int): StringBuilder = {
    // A tabCount of zero or below appends nothing.
    for (_ <- 1 to tabCount) s.append(Tab)
    s
  }

  def addNewLineWithTabs(s: StringBuilder, tabCount: Int): StringBuilder = {
    s.append(NewLine)
    addTabs(s, tabCount)
  }

  @tailrec
  def addTabs(tabCount: Int, s: String = ""): String =
    if (tabCount > 0)
      addTabs(tabCount - 1, s + Tab)
    else s
  def addNewLineWithTabs(tabCount: Int): String = addTabs(tabCount, NewLine)

  // Java compatibility
  def addNewLine(s: java.lang.StringBuilder): java.lang.StringBuilder = {
    // The wrapper appends into s itself, so returning s hands Java callers the updated builder.
    addNewLine(new StringBuilder(s))
    s
  }
  def addNewLineWithTab(s: java.lang.StringBuilder): java.lang.StringBuilder = {
    addNewLineWithTab(new StringBuilder(s))
    s
  }
  def addTabs(s: java.lang.StringBuilder, tabCount: Int): java.lang.StringBuilder = {
    addTabs(new StringBuilder(s), tabCount)
    s
  }
  def addNewLineWithTabs(s: java.lang.StringBuilder, tabCount: Int): java.lang.StringBuilder = {
    addNewLineWithTabs(new StringBuilder(s), tabCount)
    s
  }
}
