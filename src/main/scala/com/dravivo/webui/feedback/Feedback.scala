package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.{IContext, IFeedback}

import java.util

/**
 * An instruction for the client (see IFeedback): its type, its target and its arguments. The feedback of a
 * background job is rebuilt from its stored form in the context of the request that polls it.
 */
class Feedback(context: IContext) extends IFeedback {

  def this() = this(null)

  protected var feedbackType: IFeedback.Type = _
  protected var targetType: IFeedback.TargetType = _
  protected var params: util.Map[String, Object] = new util.LinkedHashMap[String, Object]()

  override def getType: IFeedback.Type = feedbackType

  override def getTargetType: IFeedback.TargetType = targetType

  override def getParams: util.Map[String, Object] = params

  override def toString: String = s"Feedback($feedbackType, $targetType, $params)"
}

/** The names of the arguments of the feedback instructions, and reading them. */
object FeedbackParamGetter {
  val Guid = "guid"
  val Guids = "guids"
  val Classes = "classes"

  def getObjectGuid(params: util.Map[String, Object]): Long = params.get(Guid) match {
    case n: Number => n.longValue()
    case s => s.toString.toLong
  }

  def getObjectGuids(params: util.Map[String, Object]): List[Long] = list(params.get(Guids)).map {
    case n: Number => n.longValue()
    case s => s.toString.toLong
  }

  def getObjectClasses(params: util.Map[String, Object]): List[String] = list(params.get(Classes)).map(_.toString)

  private def list(value: Object): List[Any] = value match {
    case null => Nil
    case l: util.Collection[_] => l.toArray.toList
    case i: Iterable[_] => i.toList
    case a: org.json.JSONArray => a.toList.toArray.toList
    case single => List(single)
  }

  /** The ids as a Java list of longs, the form the arguments hold them in. */
  private[feedback] def idList(ids: Iterable[com.dravivo.systemwideinterfaces.core.IDravivoIdentifier]): util.List[Object] = {
    val list = new util.ArrayList[Object]()
    ids.foreach(id => list.add(java.lang.Long.valueOf(id.toLong())))
    list
  }
}
