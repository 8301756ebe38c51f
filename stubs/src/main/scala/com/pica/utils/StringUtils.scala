package com.pica.utils

/**
  * Stand-in for the string helper of the maker's shared utility library (not served): only the
  * member this project calls.
  */
object StringUtils {

  def getNotNullString(value: String): String = if (value == null) "" else value
}
