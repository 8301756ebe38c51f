/*
 * Entry point that rebuilds one day of the per-session terminal table through SessionDayJob,
 * requiring a date argument.
 */
package com.session

import com.config.MyConfigSession

/**
  * 每个会话每个终端（设备、机型、版本、网络）的首末时间和行为数，导入 dw_fact_log_sesson_term
  */
class SessionProcessTerm extends Serializable

object SessionProcessTerm {

  def main(args: Array[String]): Unit =
    SessionDayJob.runWithDay("SessionProcessTerm", MyConfigSession.HIVE_TABLE6, MyConfigSession.TERM_SQL, args)
}
