package com.dravivo.integration.xml

import akka.NotUsed
import akka.stream.alpakka.xml._
import akka.stream.scaladsl.Flow
import akka.util.ByteString

/**
 * Writes a stream of XML events as UTF-8 text, one chunk per event; text and attribute values are
 * escaped and pass the illegal-character policy.
 */
object StreamingXmlWriter {

  def newWriter(policy: IllegalCharPolicy): Flow[ParseEvent, ByteString, NotUsed] =
    Flow[ParseEvent].statefulMapConcat { () =>
      // the qualified names of the open elements: an end event names the local name only
      var open = List.empty[String]
      event => {
        val text = event match {
          case start: StartElement =>
            open = qualified(start.prefix, start.localName) :: open
            write(start, policy)
          case EndElement(_) =>
            val name = open.head
            open = open.tail
            s"</$name>"
          case other => write(other, policy)
        }
        if (text.isEmpty) Nil else List(ByteString(text, "UTF-8"))
      }
    }

  /** The text of one event; an end element is written with its local name. */
  def write(event: ParseEvent, policy: IllegalCharPolicy): String = event match {
    case StartDocument => """<?xml version="1.0" encoding="UTF-8"?>"""
    case EndDocument => ""
    case StartElement(localName, attributes, prefix, _, namespaces) =>
      val builder = new StringBuilder("<").append(qualified(prefix, localName))
      namespaces.foreach { ns =>
        builder.append(ns.prefix.fold(" xmlns")(" xmlns:" + _)).append("=\"").append(escape(ns.uri, policy, attribute = true)).append('"')
      }
      attributes.foreach { a =>
        builder.append(' ').append(qualified(a.prefix, a.name)).append("=\"").append(escape(a.value, policy, attribute = true)).append('"')
      }
      builder.append('>').toString
    case EndElement(localName) => s"</$localName>"
    case Characters(text) => escape(text, policy, attribute = false)
  }

  private def qualified(prefix: Option[String], name: String): String =
    prefix.filter(_.nonEmpty).fold(name)(_ + ":" + name)

  def escape(text: String, policy: IllegalCharPolicy, attribute: Boolean): String = {
    val legal = policy(text)
    val builder = new StringBuilder(legal.length + 16)
    legal.foreach {
      case '<' => builder.append("&lt;")
      case '>' => builder.append("&gt;")
      case '&' => builder.append("&amp;")
      case '"' if attribute => builder.append("&quot;")
      case '\n' if attribute => builder.append("&#10;")
      case '\r' => builder.append("&#13;")
      case '\t' if attribute => builder.append("&#9;")
      case c => builder.append(c)
    }
    builder.toString
  }
}
