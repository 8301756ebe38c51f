/*
 * Spark helpers the jobs share: session settings, broadcasting a two-column lookup built from a
 * query, and normalising network type names.
 */
package com.utils

import org.apache.spark.SparkConf
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SparkSession

object UseUtil {

  /**
    * 设置 Spark/Hive 参数：动态分区，以及 MyConfigSession 中按正则选列的 SQL
    */
  def setConfigure(conf: SparkConf): Unit = {
    conf.set("hive.exec.dynamic.partition", "true")
    // Nonstrict mode lets insert overwrite take created_day from the selected rows instead of a
    // fixed partition value.
    conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
    conf.set("spark.sql.parser.quotedRegexColumnNames", "true")
  }

  /**
    * 执行SQL，把 keyColumn -> valueColumn 广播出去
    */
  def getBroadcast(sparkSession: SparkSession, sql: String, keyColumn: String, valueColumn: String): Broadcast[Map[String, String]] = {
    // The whole result is collected to the driver; String.valueOf turns null cells into "null",
    // and on a repeated key toMap keeps the later row.
    val map = sparkSession.sql(sql).collect()
      .map(row => (String.valueOf(row.getAs[Any](keyColumn)), String.valueOf(row.getAs[Any](valueColumn)))).toMap
    sparkSession.sparkContext.broadcast(map)
  }

  private val mobileNetTypes = Set("2G", "3G", "4G", "5G")

  /**
    * 网络类型统一为 WIFI、2G、3G、4G、5G，其余为 OTHER
    */
  def netTypeMatch(netType: String): String = {
    // E.g. "WiFi" gives WIFI, "4g" gives 4G, "edge" or "" gives OTHER; a null netType throws.
    val upper = netType.toUpperCase
    if (upper.contains("WIFI")) "WIFI"
    else if (mobileNetTypes.contains(upper)) upper
    else "OTHER"
  }
}
