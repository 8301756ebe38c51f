/*
 * Rebuilds one day's partition of a table with a single SQL statement and tracks the run as a row
 * in the job record table over JDBC. The record is inserted with status '0' before Spark starts;
 * success updates it to '1' with the end time and that day's row count, and any Exception updates
 * it to '2' with the message. Both updates locate the row by job name and the start time string,
 * so the same startTime value must be passed to each.
 */
package com.session

import com.pica.utils.DateUtils
import com.utils.{JDBCUtil, UseUtil}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col

/**
  * 由当天 dw_fact_log_session 计算一张表：写任务记录（0 开始，1 成功，2 异常），执行 insert overwrite
  */
object SessionDayJob {

  /** 日期参数必传（传递日期参数）：没有则打印用法并以 1 退出 */
  def runWithDay(appName: String, table: String, loadDataSql: String, args: Array[String]): Unit = {
    // No date means exit status 1 before any record is written or Spark starts.
    if (args.length < 1) {
      System.err.println(s"Usage: ${appName} <yyyy-MM-dd>")
      System.exit(1)
    }
    run(appName, table, loadDataSql, args(0))
  }

  def run(appName: String, table: String, loadDataSql: String, scnDate: String): Unit = {
    val insertSQL =
      "insert into pica_job.schedule_job_record (job_id,job_name,job_type,job_scn,status,start_time) values(0,?,'3',?,'0',?)"
    val startTime = DateUtils.getTodayTime
    val connSql = JDBCUtil.getConnection()
    // 记录在 try 之前插入，成功和异常的更新都按 job_name 和 startTime 找到它
    JDBCUtil.insertRecord(connSql, insertSQL, Array(table, scnDate, startTime))

    try {
      val conf = new SparkConf().setAppName(appName)
      UseUtil.setConfigure(conf)
      val sparkSession = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()

      println(s"-----------------------------------load to ${table}---------------------------------------------------")
      // scnDate binds to :created_day as a named parameter, so the date never enters the SQL text.
      sparkSession.sql(loadDataSql, Map("created_day" -> scnDate))
      // data_count is the target partition's row count read after the write, e.g. 4 for four path
      // rows.
      val dataCount = sparkSession.table(table).where(col("created_day") === scnDate).count()

      println("----------------------------------update task record table---------------------------------------")
      val updateSQL = "update pica_job.schedule_job_record set status=?,end_time=?,data_count=? where job_name=? and start_time=?"
      JDBCUtil.insertRecord(connSql, updateSQL, Array("1", DateUtils.getTodayTime, dataCount.toString, table, startTime))
      connSql.close()
      sparkSession.stop()
    } catch {
      case e: Exception =>
        println(s"-----------------------------------任务异常:e=${e}---------------------------------------------------")
        e.printStackTrace()
        val exceptionSQL = "update pica_job.schedule_job_record set status=?,exception=?,end_time=? where job_name=? and start_time=?"
        // The connection opened before the try is closed on both paths; the SparkSession is
        // stopped only on success.
        JDBCUtil.insertRecord(connSql, exceptionSQL, Array("2", e.getMessage, DateUtils.getTodayTime, table, startTime))
        connSql.close()
    }
  }
}
