package com.dravivo.webui.export

import java.util.Locale

import com.dravivo.webui.model.forms.ModelDateFormat

/** Date formats of the page model as the runtime's model store names them ("date", "time", "datetime", "custom"). */
object DateFormatHelper {
  def toMxDateFormat(dateFormat: ModelDateFormat): String = dateFormat.name.toLowerCase(Locale.ROOT)
}
