/*
 * Registers the session jobs with Hadoop's ProgramDriver under short names, so one jar entry point
 * can launch any of them; the first argument picks the job and the remaining arguments go to its
 * main.
 */
package com.utils

import com.session._
import org.apache.hadoop.util.ProgramDriver

object Driver {
  def main(args: Array[String]): Unit = {
    val driver = new ProgramDriver()
    driver.addClass("SessionProcess", classOf[SessionProcess], "用户Session数据分析导入到dw_fact_log_session表")
    driver.addClass("SessionProcessPath", classOf[SessionProcessPath], "用户Session数据分析导入到dw_fact_log_session_path表")
    driver.addClass("SessionProcessHeart", classOf[SessionProcessHeart], "用户Session数据分析导入到dw_fact_log_session_heart表")
    driver.addClass("SessionMenuCalc", classOf[SessionMenuCalc], "传递日期参数--用户Session数据分析导入到dw_fact_log_session_menu_calc表")
    driver.addClass("SessionProcessPref", classOf[SessionProcessPref], "传递日期参数--用户Session数据etl导入到dw_fact_log_sesson_pref表")
    driver.addClass("SessionProcessTerm", classOf[SessionProcessTerm], "传递日期参数--用户Session数据etl导入到dw_fact_log_sesson_term表")
    // With no arguments or an unknown job name, ProgramDriver prints the registered names and
    // descriptions instead of running a job.
    driver.run(args)
  }
}
