package com.dravivo.webui.feedback

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.IFeedback.{FormTarget, TargetType, Type}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import java.util

/** The client refreshes the objects of these entities. */
class RefreshClassFeedback(classNames: Seq[String]) extends Feedback {
  feedbackType = Type.REFRESH_CLASS
  targetType = TargetType.CLASS
  params.put(FeedbackParamGetter.Classes, new util.ArrayList[Object](util.Arrays.asList(classNames: _*)))
}

/** The client refreshes these objects. */
class RefreshObjectListFeedback(ids: Seq[IDravivoIdentifier]) extends Feedback {
  feedbackType = Type.REFRESH_OBJECT_LIST
  targetType = TargetType.OBJECT
  params.put(FeedbackParamGetter.Guids, FeedbackParamGetter.idList(ids))
}

/** The client takes these (committed) objects, which the answer's state carries. */
class PushToClientFeedback(ids: Seq[IDravivoIdentifier]) extends Feedback {
  feedbackType = Type.PUSH_TO_CLIENT
  targetType = TargetType.OBJECT
  params.put(FeedbackParamGetter.Guids, FeedbackParamGetter.idList(ids))
}

/** The user must log in (again) before the client goes on. */
class LoginFeedback() extends Feedback {
  feedbackType = Type.LOGIN
  targetType = TargetType.SYSTEM
}

/** The client opens the page at path, where target says, for the object with the id. */
class OpenFormFeedback(core: ICore, path: String, target: FormTarget, id: IDravivoIdentifier) extends Feedback {
  feedbackType = Type.OPEN
  targetType = TargetType.FORM
  params.put("path", path)
  params.put("location", target.toString.toLowerCase)
  if (id != null) params.put(FeedbackParamGetter.Guid, java.lang.Long.valueOf(id.toLong()))
}
