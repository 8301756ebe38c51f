/*
 * Entry point that rebuilds one day of the session path table through SessionDayJob; unlike the
 * sibling jobs its date is optional and defaults to yesterday.
 */
package com.session

import com.config.MyConfigSession
import com.pica.utils.DateUtils

/**
  * 会话页面路径：当天会话的页面浏览按时间编号，带上一页面和到下一页面的停留时长，导入 dw_fact_log_session_path
  */
class SessionProcessPath extends Serializable

object SessionProcessPath {

  def main(args: Array[String]): Unit = {
    // 默认昨天，传参则使用 yyyy-MM-dd 日期
    var scnDate = DateUtils.getYesterdayDate()
    if (args.length >= 1) {
      scnDate = args(0)
    }
    SessionDayJob.run("SessionProcessPath", MyConfigSession.HIVE_TABLE2, MyConfigSession.PATH_SQL, scnDate)
  }
}
