package com.pica.utils

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

/**
  * Stand-in for the date helpers of the maker's shared utility library (not served): only the
  * members this project calls.
  */
object DateUtils {

  def getYesterdayDate(): String = LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

  def getTodayTime(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

  /** epoch milliseconds as a string to yyyy-MM-dd HH:mm:ss in the JVM time zone */
  def milliSecondsFormatTime(milliSeconds: String): String =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(milliSeconds.toLong))
}
