/*
 * Entry point that rebuilds one day of per-user module click and expose counts through
 * SessionDayJob, requiring a date argument.
 */
package com.session

import com.config.MyConfigSession

/**
  * 每个用户每个模块（module_class1、module_class2）的点击数和曝光数，导入 dw_fact_log_sesson_pref
  */
class SessionProcessPref extends Serializable

object SessionProcessPref {

  def main(args: Array[String]): Unit =
    SessionDayJob.runWithDay("SessionProcessPref", MyConfigSession.HIVE_TABLE5, MyConfigSession.PREF_SQL, args)
}
