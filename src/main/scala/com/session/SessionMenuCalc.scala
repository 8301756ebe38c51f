/*
 * Entry point that rebuilds one day of the per-session, per-menu table through SessionDayJob,
 * requiring a date argument.
 */
package com.session

import com.config.MyConfigSession

/**
  * 每个会话每个菜单的行为数、首末时间和停留时长，导入 dw_fact_log_session_menu_calc
  */
class SessionMenuCalc extends Serializable

object SessionMenuCalc {

  def main(args: Array[String]): Unit =
    SessionDayJob.runWithDay("SessionMenuCalc", MyConfigSession.HIVE_TABLE4, MyConfigSession.MENU_CALC_SQL, args)
}
