/*
 * Opens JDBC connections from classpath properties and runs parameterised insert or update
 * statements, closing each statement after use.
 */
package com.utils

import java.sql.{Connection, DriverManager, PreparedStatement}
import java.util.Properties

/**
  * 任务记录表 pica_job.schedule_job_record 的 JDBC 工具，连接参数读取 classpath 下的 jdbc.properties
  */
object JDBCUtil {

  def getConnection(): Connection = {
    val props = new Properties()
    val in = getClass.getClassLoader.getResourceAsStream("jdbc.properties")
    // A missing jdbc.properties yields a null stream, so this line fails with a
    // NullPointerException.
    try props.load(in) finally in.close()
    DriverManager.getConnection(props.getProperty("jdbc.url"), props.getProperty("jdbc.user"), props.getProperty("jdbc.password"))
  }

  /**
    * 按顺序绑定每个 ? 参数后执行（insert 或 update）
    */
  def insertRecord(conn: Connection, sql: String, params: Array[String]): Int = {
    val stmt = conn.prepareStatement(sql)
    try {
      // JDBC parameters are 1-based, so params(0) binds the first ?; every value, numbers
      // included, is bound as a string.
      for (i <- params.indices) stmt.setString(i + 1, params(i))
      stmt.executeUpdate()
    } finally stmt.close()
  }

  def close(conn: Connection, stmt: PreparedStatement): Unit = {
    if (stmt != null) stmt.close()
    if (conn != null) conn.close()
  }
}
