package com.session

import com.utils.JDBCUtil
import org.apache.spark.sql.SparkSession

/**
  * The local Hive metastore of the tests (target/), created and seeded once per JVM from the shipped
  * DDL and stubs/sample_data.sql, and the job records in MariaDB.
  */
object TestWarehouse {

  val day = "2026-12-01"

  private lazy val seeded: Unit =
    stubs.HiveF.main(Array("-f", "src/main/resources/hive_tables.sql", "stubs/sample_data.sql"))

  def seed(): Unit = seeded

  def sparkSession: SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  /** rows of a query, each as its columns joined by ',' */
  def rows(sql: String): Seq[String] = sparkSession.sql(sql).collect().map(_.mkString(",")).toSeq

  /** status, data_count and exception of the newest record of a job */
  def lastRecord(jobName: String, scn: String): (String, Long, String) = {
    val conn = JDBCUtil.getConnection()
    val stmt = conn.prepareStatement(
      "select status,data_count,exception from pica_job.schedule_job_record where job_name=? and job_scn=? order by id desc limit 1")
    stmt.setString(1, jobName)
    stmt.setString(2, scn)
    val rs = stmt.executeQuery()
    rs.next()
    val record = (rs.getString(1), rs.getLong(2), rs.getString(3))
    JDBCUtil.close(conn, stmt)
    record
  }
}
