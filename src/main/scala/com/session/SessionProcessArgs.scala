/*
 * Spark batch job that builds one day's session log table from raw event rows and records the run
 * in a JDBC job table. main writes a start record and then reads the day's rows. It backfills
 * missing device_token, doctor_id and mobile within each pseudo_session, and filters rows against
 * broadcast lookup maps (filterRows). It splits component_tag into menu, action, position and
 * label fields (processColumns). It then cuts each pseudo_session into sessions at time gaps
 * (getSessionId with computeSessionId), resolves user ids through chained SQL temp views
 * (matchUserId), and overwrites the day's Hive partition. Creating a SessionProcessArgs instance
 * opens the SparkSession and loads the broadcasts, so every later step relies on that instance. On
 * an exception, the job record is updated with status '2'.
 */
package com.session

import java.sql.{Connection, PreparedStatement}

import com.config.MyConfigSession
import com.pica.utils.{DateUtils, StringUtils}
import com.utils.{JDBCUtil, UseUtil}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.SparkConf

import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks._

object SessionProcessArgs extends Serializable {
  def apply(): SessionProcessArgs = new SessionProcessArgs()

  /**
   * args(0) must hold the day value; it is the source filter, the Hive partition and the job scn.
   * It is read before the try, so a missing argument fails before any job record is written.
   */
  def main(args: Array[String]): Unit = {
    /**插入任务开始记录数据*/
    val insertSQL: String =
      // Writes the start record with status '0'. Both later updates find this row by job_id 1969
      // and start_time, so startTime must stay the same value that is bound here.
      s"""
               			   |insert into pica_job.schedule_job_record (job_id,job_name,job_type,job_scn,status,start_time)
               			   |values(1969,'pica_dw.dw_fact_log_session','3',?,'0',?)
		""".stripMargin
    val scnDate: String = args(0)
    val startTime: String = DateUtils.getTodayTime
    val insertArr = Array[String](scnDate, startTime)
    /**获取数据库连接*/
    val connSql: Connection = JDBCUtil.getConnection
    // The insert runs outside the try, so a failure here ends main without the catch block
    // updating the record.
    JDBCUtil.insertRecord(connSql, insertSQL, insertArr)

    try {
      // Construction builds the SparkSession and reads the four broadcast lookup tables.
      val sessionProcess: SessionProcessArgs = SessionProcessArgs.apply

      // The day condition is appended with " and ", so SOURCE_SQL_ARGS must already end in a where
      // clause. distinct drops rows that are exact duplicates.
      val sourceDF: DataFrame = sessionProcess.sparkSession.sql(MyConfigSession.SOURCE_SQL_ARGS + s" and created_day='${args(0)}'").distinct()
      val groupRdd = sourceDF.rdd.groupBy(r => r.getAs[String]("pseudo_session"))
      val resRdd = groupRdd.flatMap(g => {
        val resList = new ListBuffer[Row]()
        // Sorts newest first by comparing the created strings. The comparison is lexicographic, so
        // it follows time order only while all created values have the same length.
        val rowList: List[Row] = g._2.toList.sortWith(_.getAs[String]("created") > _.getAs[String]("created"))

        // 按created倒序遍历，为空的device_token、doctor_id、mobile用前面最近的非空值补全
        var thisDeviceToken: String = ""
        // doctor_id starts at "0" rather than "", so rows before any known id get "0". Example:
        // rows created 300 (token A), 200 (empty token), 100 (token B) are walked in that order,
        // so row 200 takes A from the later event.
        var thisDoctorId: String = "0"
        var thisMobile: String = ""

        for (row <- rowList) {
          var deviceToken: String = row.getAs[String]("device_token")
          var doctorId: String = row.getAs[String]("doctor_id")
          var mobile: String = row.getAs[String]("mobile")
          if (deviceToken == null || deviceToken == "") {
            deviceToken = thisDeviceToken
          } else {
            thisDeviceToken = deviceToken
          }
          // For doctor_id, "0" counts as missing, just like null or empty.
          if (doctorId == null || doctorId == "" || doctorId == "0") {
            doctorId = thisDoctorId
          } else {
            thisDoctorId = doctorId
          }
          if (mobile == null || mobile == "") {
            mobile = thisMobile
          } else {
            thisMobile = mobile
          }

          // Row fields are positional and are later read with sourceDF.schema, so the source query
          // must select exactly these 15 columns in this order.
          resList += Row(
            row.getAs("pseudo_session"),
            doctorId,
            mobile,
            deviceToken,
            row.getAs("user_token_tourist"),
            row.getAs("class_name"),
            row.getAs("view_path"),
            row.getAs("action"),
            row.getAs("component_tag"),
            row.getAs("app_version"),
            row.getAs("device_type"),
            row.getAs("device_brand"),
            row.getAs("device_model"),
            row.getAs("network_type"),
            row.getAs("created")
          )
        }
        resList.iterator
      })

      val resDF = sessionProcess.sparkSession.createDataFrame(resRdd, sourceDF.schema)
      // Persisted because show runs it once and the filter pipeline reads it again.
      resDF.persist(StorageLevel.MEMORY_AND_DISK_SER)
      println("resDF.show=======>")
      resDF.show()

      val data = resDF.rdd.mapPartitions(sessionProcess.filterRows)
      println("---------------------------------------process columns-------------------------------------------")
      import sessionProcess.sparkSession.implicits._
      // The 22 toDF names pair positionally with the tuple built in processColumns.
      val baseDF: DataFrame = data.mapPartitions(sessionProcess.processColumns)
        .toDF("pseudo_session", "user_id", "mobile", "device_token", "user_token", "view_class", "view_path", "action_type",
          "component_tag", "menu_code", "action_code", "position", "label_value", "label_class", "app_version", "device_type",
          "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time")

      println("----------------------------------compute session id---------------------------------------------")
      val sessionIdDF = sessionProcess.getSessionId(baseDF, sessionProcess)
      // Persisted because both matchUserId and the data_count at update time read it.
      sessionIdDF.persist(StorageLevel.MEMORY_AND_DISK_SER)

      println("-------------------------------match user_id 逻辑-------------------------------------------------")
      val dwFactLogSession = sessionProcess.matchUserId(sessionIdDF, sessionProcess.sparkSession, scnDate)

      println("-----------------create view fact_log_session and load to dw_fact_log_session--------------------")
      dwFactLogSession.createOrReplaceTempView("fact_log_session")
      val loadDataSql: String =
        // Overwrites only the scnDate partition. distribute by rand() spreads rows randomly across
        // writers.
        s"insert overwrite table ${MyConfigSession.HIVE_TABLE1} partition(created_day='$scnDate') select * from " +
          "fact_log_session distribute by rand()"
      sessionProcess.sparkSession.sql(loadDataSql)

      println("----------------------------------update task record table---------------------------------------")
      val updateSQL: String =
        s"""
                   |update schedule_job_record set status=?,end_time=?,data_count=? where job_id=1969 and start_time='$startTime'
			""".stripMargin
      val endTime: String = DateUtils.getTodayTime
      val upreSta: PreparedStatement = connSql.prepareStatement(updateSQL)
      upreSta.setString(1, "1")
      upreSta.setString(2, endTime)
      // data_count is the row count after session ids are assigned and before user id matching,
      // narrowed to Int.
      upreSta.setInt(3, sessionIdDF.count().toInt)
      upreSta.executeUpdate()
      JDBCUtil.close(connSql, upreSta)
      sessionProcess.sparkSession.stop()
    } catch {
      case e: Exception =>
        println("-----------------------------------任务异常---------------------------------------------------")
        val exceptionSQL: String =
          s"""
                       |update schedule_job_record set status=?,exception=?,end_time=? where job_id=1969 and start_time='$startTime'
					""".stripMargin
        // Status "2" marks failure. The parameter order is status, exception, end_time, matching
        // the placeholders.
        val errorArr = Array[String]("2", e.getMessage, DateUtils.getTodayTime)
        // The update runs through JDBCUtil.insertRecord with the same array-binding call that
        // wrote the start record.
        JDBCUtil.insertRecord(connSql, exceptionSQL, errorArr)
        connSql.close()
    }
  }
}

/**
 * Fields are initialized top-down when the instance is created: sparkSession first, then the
 * broadcasts that need it. Reordering them would read a null session.
 */
class SessionProcessArgs extends Serializable {
  /**
    * 创建SparkSession
    */
  def getSparkSession(appName: String): SparkSession = {
    val conf = new SparkConf().setAppName(appName)
    UseUtil.setConfigure(conf)
    // Hive support is enabled so that the configured queries and the insert overwrite can reach
    // Hive tables.
    val sparkSession: SparkSession = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
    sparkSession
  }

  val sparkSession: SparkSession = getSparkSession("SessionProcessArgs")
  /**
   * Each broadcast is built from a configured query and two column names and is read as a
   * key-to-value map: action to validity, class name to validity, view path to menu code, and
   * action to category.
   */
  val actionTypeBroad: Broadcast[Map[String, String]] =
    UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_TYPE_SQL, "action_type", "is_valid")
  val classNameBroad: Broadcast[Map[String, String]] =
    UseUtil.getBroadcast(sparkSession, MyConfigSession.CLASS_NAME_SQL, "class_name", "is_valid")
  val menuCodeBroad: Broadcast[Map[String, String]] =
    UseUtil.getBroadcast(sparkSession, MyConfigSession.MENU_CODE_SQL, "view_path", "menu_code")
  val actionCategory: Broadcast[Map[String, String]] =
    UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_CATEGORY_SQL, "action_type", "action_category")

  /**
   * A method returning a new function value, which mapPartitions ships with the serializable
   * instance. A val would hold a lambda capturing this instance: a cycle that Java
   * deserialization rejects.
   */
  def filterRows: Iterator[Row] => Iterator[Row] = (rows: Iterator[Row]) => {
    val rowList = new ListBuffer[Row]()
    val actionTypeMap: Map[String, String] = actionTypeBroad.value
    val classNameMap: Map[String, String] = classNameBroad.value
    val actionCategoryMap: Map[String, String] = actionCategory.value

    // Materializes the whole partition before filtering.
    for (row <- rows.toList) {
      val action = StringUtils.getNotNullString(row.getAs[String]("action"))
      // An action is kept only when its validity entry is "1". Actions missing from the map
      // default to "-1" and are dropped.
      if (actionTypeMap.getOrElse(action, "-1") == "1") {
        // An action missing from the category map becomes "ACTION" and falls through to the
        // class_name rule.
        val action_type: String = actionCategoryMap.getOrElse(action, "ACTION")
        action_type match {
          // Click and expose rows survive only when component_tag contains '#'. A null tag drops
          // the row.
          case "ACTION_CLICK" | "ACTION_EXPOSE" => if (row.getAs[String]("component_tag") != null && row.getAs[String]("component_tag").contains("#")) {
            rowList += row
          }
          case "ACTION_VIEW" => rowList += row
          // Other rows need a non-null class_name whose entry is not "0". Unknown class names
          // default to "-1", so they are kept.
          case _ => if (row.getAs[String]("class_name") != null && classNameMap.getOrElse(row.getAs[String]("class_name"), "-1") != "0") {
            rowList += row
          }
        }
      }
    }
    rowList.iterator
  }

  /**
   * Per partition, this turns each filtered row into a 22-field tuple, deriving the action
   * category, network type, menu code and tag parts, and a formatted time.
   */
  def processColumns = (rows: Iterator[Row]) => {
    val baseList = new ListBuffer[(String, String, String, String, String, String, String, String, String, String,
      String, String, String, String, String, String, String, String, String, String, String, String)]

    val path_menu: Map[String, String] = menuCodeBroad.value
    val actionCategoryMap: Map[String, String] = actionCategory.value

    for (row <- rows.toList) {
      val net_type: String = UseUtil.netTypeMatch(StringUtils.getNotNullString(row.getAs[String]("network_type")))
      var action_type: String = ""
      // A null action leaves action_type as "", which never matches the ACTION_VIEW menu lookup
      // below.
      if (row.getAs[String]("action") != null) {
        action_type = actionCategoryMap.getOrElse(row.getAs[String]("action"), "ACTION")
      }
      val component_tag = StringUtils.getNotNullString(row.getAs[String]("component_tag"))

      var menu_code: String = ""
      var action_code: String = ""
      var position: String = ""
      var label_value: String = ""
      var label_class: String = ""

      // Example: "12#3#4" gives menu 12, action 3, position 4. Java's split drops trailing empty
      // parts, so "12##" yields one part and "#" yields none (case 0).
      if (component_tag.contains("#")) {
        val strs: Array[String] = component_tag.split("#")
        strs.length match {
          case 0 =>
          case 1 => menu_code = strs(0)
          case 2 =>
            menu_code = strs(0)
            action_code = strs(1)
          case 3 =>
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
          case 4 =>
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            // Label values are cut to at most 250 characters. Beyond five parts, the extra pieces
            // are ignored.
            label_value = strs(3).substring(0, Math.min(250, strs(3).length))
          case _ =>
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, Math.min(250, strs(3).length))
            label_class = strs(4).substring(0, Math.min(250, strs(4).length))
        }
      }

      // View rows with an empty, "null", "0" or longer-than-3-character menu_code are resolved by
      // view_path. The first map entry whose key is a substring of view_path wins, following the
      // map's iteration order.
      if ((menu_code == "" || menu_code == "null" || menu_code == "0" || menu_code.length > 3) && (action_type == "ACTION_VIEW")) {
        // Set to "0" first, so a view_path matching no entry ends with menu_code "0".
        menu_code = "0"
        breakable(
          for (p_m <- path_menu) {
            if (StringUtils.getNotNullString(row.getAs[String]("view_path")).contains(p_m._1)) {
              menu_code = p_m._2
              println("--------------------menu_code match successfully-----------------------")
              break()
            }
          }
        )

        // This is reached only when a matched map value was itself "".
        if (menu_code == "") {
          menu_code = component_tag
        }
      }

      // device_system is always written as "". date_time is derived from the created value by
      // DateUtils.milliSecondsFormatTime.
      baseList += ((StringUtils.getNotNullString(row.getAs[String]("pseudo_session")),
        StringUtils.getNotNullString(row.getAs[String]("doctor_id")),
        StringUtils.getNotNullString(row.getAs[String]("mobile")),
        StringUtils.getNotNullString(row.getAs[String]("device_token")),
        StringUtils.getNotNullString(row.getAs[String]("user_token_tourist")),
        StringUtils.getNotNullString(row.getAs[String]("class_name")),
        StringUtils.getNotNullString(row.getAs[String]("view_path")),
        action_type,
        component_tag,
        menu_code,
        action_code,
        position,
        label_value,
        label_class,
        StringUtils.getNotNullString(row.getAs[String]("app_version")),
        StringUtils.getNotNullString(row.getAs[String]("device_type")),
        StringUtils.getNotNullString(row.getAs[String]("device_brand")),
        StringUtils.getNotNullString(row.getAs[String]("device_model")),
        "",
        net_type,
        StringUtils.getNotNullString(row.getAs[String]("created")),
        DateUtils.milliSecondsFormatTime(StringUtils.getNotNullString(row.getAs[String]("created")))))
    }
    baseList.iterator
  }

  /**
   * Called once per pseudo_session group from getSessionId. The counter starts at 0 and rises by
   * one at each gap larger than SESSION_GAP, and the session id is the pseudo_session followed by
   * the counter.
   */
  val computeSessionId: ((String, Iterable[Row])) => ListBuffer[(String, String, String, String, String, String, String,
    String, String, String, String, String, String, String, String, String, String, String, String, String, String, String)] =
    (tuple: (String, Iterable[Row])) => {
      val sessionID: String = tuple._1
      val rowList: Iterable[Row] = tuple._2
      var count: Int = 0
      var list = new ListBuffer[(String, String, String, String, String, String, String, String, String, String, String,
        String, String, String, String, String, String, String, String, String, String, String)]

      // Rows are numbered in created_time order (then refer_created), as groupBy keeps no order.
      for (row <- rowList.toList.sortBy(r => (r.getAs[String]("created_time"), r.getAs[String]("refer_created")))) {
        val created = StringUtils.getNotNullString(row.getAs[String]("created_time"))
        val refer_created = StringUtils.getNotNullString(row.getAs[String]("refer_created"))
        // Example: pseudo "p" with created times 100, 150 and 150 plus SESSION_GAP plus 1. The
        // first row's refer_created equals its own time, giving "p0". The second also gives "p0"
        // if 50 is within the gap, and the third gives "p1". Empty or non-numeric times throw
        // here.
        val time_diff = created.toLong - refer_created.toLong
        if (time_diff > MyConfigSession.SESSION_GAP) {
          count += 1
        }
        list += ((sessionID + count,
          StringUtils.getNotNullString(row.getAs[String]("user_id")),
          StringUtils.getNotNullString(row.getAs[String]("mobile")),
          StringUtils.getNotNullString(row.getAs[String]("device_token")),
          StringUtils.getNotNullString(row.getAs[String]("user_token")),
          StringUtils.getNotNullString(row.getAs[String]("view_class")),
          StringUtils.getNotNullString(row.getAs[String]("view_path")),
          StringUtils.getNotNullString(row.getAs[String]("action_type")),
          StringUtils.getNotNullString(row.getAs[String]("component_tag")),
          StringUtils.getNotNullString(row.getAs[String]("menu_code")),
          StringUtils.getNotNullString(row.getAs[String]("action_code")),
          StringUtils.getNotNullString(row.getAs[String]("position")),
          StringUtils.getNotNullString(row.getAs[String]("label_value")),
          StringUtils.getNotNullString(row.getAs[String]("label_class")),
          StringUtils.getNotNullString(row.getAs[String]("app_version")),
          StringUtils.getNotNullString(row.getAs[String]("device_type")),
          StringUtils.getNotNullString(row.getAs[String]("device_brand")),
          StringUtils.getNotNullString(row.getAs[String]("device_model")),
          StringUtils.getNotNullString(row.getAs[String]("device_system")),
          StringUtils.getNotNullString(row.getAs[String]("net_type")),
          created,
          StringUtils.getNotNullString(row.getAs[String]("date_time"))))
      }
      list
    }

  /**
    * 获取sessionId
    */
  def getSessionId(dataFrame: DataFrame, sessionProcess: SessionProcessArgs): DataFrame = {
    import org.apache.spark.sql.functions._
    // lag(1) over created_time order supplies each row's previous time within its pseudo_session.
    val pSessionWinSpec: WindowSpec = Window.partitionBy("pseudo_session").orderBy("created_time")
    val rcreDF = dataFrame.withColumn("refer_created", lag(dataFrame("created_time"), 1) over pSessionWinSpec)
    // The first row of each pseudo_session has no previous row, so COALESCE gives it its own
    // created_time and a gap of 0.
    val coalesceDF: DataFrame = rcreDF.selectExpr("pseudo_session", "user_id", "mobile", "device_token", "user_token", "view_class",
      "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class", "app_version", "device_type",
      "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time", "COALESCE(refer_created,created_time) as refer_created")

    // groupBy gathers each whole pseudo_session into one in-memory group for computeSessionId.
    val groupRDD = coalesceDF.rdd.groupBy(row => row.getAs[String]("pseudo_session"))

    import sessionProcess.sparkSession.implicits._
    // Each group's ListBuffer is flattened, giving one output row per input row.
    val sessionIdDF: DataFrame = groupRDD.map(sessionProcess.computeSessionId).flatMap(it => it)
      .toDF("session_id", "user_id", "mobile",
        "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag", "menu_code",
        "action_code", "position", "label_value", "label_class", "app_version", "device_type", "device_brand",
        "device_model", "device_system", "net_type", "created_time", "date_time")
    sessionIdDF
  }

  /**
    * match the user_id logic
    */
  def matchUserId(dataFrame: DataFrame, sparkSQLSession: SparkSession, created_day: String): DataFrame = {
    println("matchUserId开始执行-----------------------------------")
    // INIT_USER_ID_SQL reads its input from this view name.
    dataFrame.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_ODS)
    val DF: DataFrame = sparkSQLSession.sql(MyConfigSession.INIT_USER_ID_SQL)

    //user_id为''、'0'或长度为24时，将user_id置为'0'，以便与其他条件匹配user_id
    val noMatchUserIdDF = DF.where("user_id ='' OR user_id = '0' OR LENGTH(user_id) = 24")
      .selectExpr("session_id", "'0' as user_id", "mobile",
        "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag",
        "menu_code", "action_code", "position", "label_value", "label_class", "app_version", "device_type",
        "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time")
    // Each view is registered before the configured queries that run after it, so those queries
    // can refer to it by name.
    noMatchUserIdDF.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_NO_MATCH)

    val mobilePhoneDF: DataFrame = sparkSQLSession.sql(MyConfigSession.MOBILE_PHONE_SQL)
    mobilePhoneDF.createOrReplaceTempView(MyConfigSession.VIEW_MOBILE_PHONE)

    val equipmentDF: DataFrame =
      // created_day is quoted and appended to the configured SQL. Only rows with row_d = 1 are
      // kept.
      sparkSQLSession.sql(MyConfigSession.EQUIPMENT_INFO_SQL_ARGS + s"'$created_day'").where("row_d =1")
    equipmentDF.createOrReplaceTempView(MyConfigSession.VIEW_EQUIPMENT_INFO)

    val deviceTokenDF: DataFrame = sparkSQLSession.sql(MyConfigSession.DEVICE_TOKEN_SQL)

    val rightUserId: DataFrame = DF.where("user_id !='' and user_id != '0' and LENGTH(user_id) !=24")
    val mobilePhoneResDF: DataFrame = mobilePhoneDF.where("user_id !='0'")
    // union matches columns by position, so all three frames must expose the same column order.
    val dwFactLogSession = rightUserId.union(mobilePhoneResDF).union(deviceTokenDF)

    // The combined result is registered under VIEW_DEVICE_TOKEN, which USER_ID_INT_SQL reads.
    dwFactLogSession.createOrReplaceTempView(MyConfigSession.VIEW_DEVICE_TOKEN)
    /**********************************************************************************************************************************************************************************************
      * 将userId由string转为int类型
      */
    val USER_ID_INT_SQL: String =
      // Row ids are the day with dashes removed followed by a row number over all rows ordered by
      // created_time, so the third row gets that compact day with 3 appended. user_id_int is the
      // matched pica_doctor id, or 0 when the left join finds none.
      s"""
         |SELECT   concat(regexp_replace( '$created_day',"-","") ,cast(row_number() over(partition by 1 order by created_time) as string)) as id,
         |ss.session_id, ss.user_id,COALESCE(b.id,0) user_id_int, ss.mobile, ss.device_token, ss.user_token,
         |ss.view_class,ss.view_path,ss.action_type,ss.component_tag, ss.menu_code,
         |ss.action_code, ss.position,ss.label_value,ss.label_class,'' module_class1,'' module_class2,ss.app_version, ss.device_type,
         |ss.device_brand, ss.device_model,ss.device_system,ss.net_type,ss.created_time,
         |ss.date_time from ${MyConfigSession.VIEW_DEVICE_TOKEN}  AS ss
         |left join (select  id,cast(id as string) id_str  from pica_ds.pica_doctor a where a.delete_flag = 1 and to_date(a.creat_time) <= '$created_day') AS b on ss.user_id = b.id_str
         |""".stripMargin
    val userIdDF: DataFrame = sparkSQLSession.sql(USER_ID_INT_SQL)

    userIdDF
  }
}
