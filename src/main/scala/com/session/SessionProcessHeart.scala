/*
 * Turns one day's raw heartbeat log rows into per-session records with resolved user ids and loads
 * them into a Hive partition. main first writes a job-start row over JDBC and reads the day's
 * source rows, keeping those whose created timestamp falls on the given date. It then runs
 * filterRows and processColumns per partition, getSessionId to split each pseudo_session into
 * numbered sessions at time gaps, and matchUserId to fill in user ids through a chain of temp
 * views. The class instance holds the SparkSession and four broadcast lookup maps that its row
 * functions read on executors. The job row ends with status 1 and a row count on success, or
 * status 2 and the error message on failure.
 */
package com.session

import com.config.MyConfigSession
import com.pica.utils.{DateUtils, StringUtils}
import com.utils.{JDBCUtil, UseUtil}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{DataFrame, Row, SparkSession, functions}
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.SparkConf

import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks

/**
 * Is Serializable because its function-valued members are shipped to executors inside
 * mapPartitions and map, and the whole instance goes with them.
 */
class SessionProcessHeart extends Serializable {

  /**
   * getOrCreate hands back the session already running in this JVM if there is one, so a second
   * call does not start a new session.
   */
  def getSparkSession(appName:String) = {
    val conf = new SparkConf().setAppName(appName)
    UseUtil.setConfigure(conf)

    val sparkSession = SparkSession
      .builder()
      .config(conf)
      .enableHiveSupport()
      .getOrCreate()
    sparkSession
  }


  /**
   * Must stay above the broadcast fields, because Scala initializes fields in declaration order
   * and each getBroadcast call below needs a live session.
   */
  val sparkSession = getSparkSession("SessionProcessHeart")

  /**
   * Maps action to is_valid; filterRows keeps a row only when its action maps to "1", so unknown
   * actions are dropped.
   */
  val actionTypeBroad: Broadcast[Map[String, String]] =
    UseUtil.getBroadcast(
      sparkSession,
      MyConfigSession.ACTION_TYPE_SQL_HEART,
      "action_type",
      "is_valid")

  /**
   * Maps class_name to is_valid; only a value of "0" rejects a row, so an unlisted class_name is
   * kept.
   */
  val classNameBroad: Broadcast[Map[String, String]] =
    UseUtil.getBroadcast(
      sparkSession,
      MyConfigSession.CLASS_NAME_SQL,
      "class_name",
      "is_valid")

  /**
   * Maps a view_path fragment to a menu_code; processColumns matches keys by substring, not
   * equality.
   */
  val menuCodeBroad: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession,
    MyConfigSession.MENU_CODE_SQL,
    "view_path",
    "menu_code")

  /**
   * Maps action to its category; both filterRows and processColumns fall back to "ACTION" for an
   * action that is not listed.
   */
  val actionCategory: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession,
    MyConfigSession.ACTION_CATEGORY_SQL_HEART,
    "action_type",
    "action_category")

  /**
    * 根据 action、class_name、component_tag 过滤有效的行为记录
    */
  def filterRows: (Iterator[Row]) => Iterator[Row] = (rows: Iterator[Row]) => {
    // Kept rows are collected here and returned as one iterator once the whole partition has been
    // read.
    val rowList = new ListBuffer[Row]
    // 获取广播变量
    val actionTypeMap: collection.Map[String, String] = actionTypeBroad.value
    val classNameMap: collection.Map[String, String] = classNameBroad.value
    val actionCategoryMap: collection.Map[String, String] = actionCategory.value

    // toList pulls the entire partition into memory before any row is tested.
    rows.toList.foreach(row => {

      val action = StringUtils.getNotNullString(row.getAs[String]("action"))

      // 根据action 过滤
      if (actionTypeMap.getOrElse(action, "-1").equals("1")) {

        // Example: an action that is valid but has no category becomes "ACTION", so it goes to the
        // class_name branch, not the click/expose or view branches.
        val action_type = actionCategoryMap.getOrElse(action, "ACTION")

        // 行为是 ACTION_CLICK 和 ACTION_EXPOSE 的component_tag必须包含字符串"#"
        if (action_type.equals("ACTION_CLICK") || action_type.equals("ACTION_EXPOSE")) {

          // A null component_tag drops a click or expose row, as does a tag with no "#", because
          // processColumns can only split tags that contain "#".
          if (row.getAs[String]("component_tag") != null && row.getAs[String]("component_tag").contains("#")) {
            rowList += row
          }

          // 行为是 ACTION_VIEW 的直接添加
        } else if (action_type.equals("ACTION_VIEW")) {

          rowList += row

          // 其他行为需要 class_name 不为空,且在 class_name 映射中的值不为0
        } else {

          // Example: class_name "X" absent from the map gives "-1", so the row is kept; a null
          // class_name drops the row before the map is consulted.
          if (row.getAs[String]("class_name") != null && !classNameMap.getOrElse(row.getAs[String]("class_name"), "-1").equals("0")) {
            rowList += row

          }

        }

      }

    })

      rowList.iterator

  }

  /**
    * 整理字段,拆分 component_tag 并匹配 menu_code
    */
  def processColumns: (Iterator[Row]) => Iterator[(String, String, String, String, String, String, String,
    String, String, String, String, String, String, String
    , String, String, String, String, String, String, String, String)] = (rows: Iterator[Row]) => {
    // Tuple slots must stay in the same order as the 22 column names given to toDF in main,
    // because the names are applied by position.
    val baseList = new ListBuffer[(String, String, String, String, String, String, String, String, String,
      String, String, String, String, String, String, String, String, String, String, String, String, String)]

    val path_menu: collection.Map[String, String] = menuCodeBroad.value
    val actionCategoryMap: collection.Map[String, String] = actionCategory.value

    rows.toList.foreach(row => {

      // 转换网络类型
      val net_type = UseUtil.netTypeMatch(StringUtils.getNotNullString(row.getAs[String]("network_type")))
      // 获取到正确的action_type
      var action_type = ""
      // A null action leaves action_type as "", which never counts as ACTION_VIEW below.
      if (row.getAs[String]("action") != null) {
        action_type = actionCategoryMap.getOrElse(row.getAs[String]("action"), "ACTION")
      }

      // component_tag 切分成menu_code、action_code、position、label_value、label_class
      val component_tag = StringUtils.getNotNullString(row.getAs[String]("component_tag"))
      var menu_code = ""
      var action_code = ""
      var position = ""
      var label_value = ""
      var label_class = ""

      // A tag without "#" leaves all five parts empty, so menu_code is later resolved from
      // view_path or set to the raw tag.
      if (component_tag.contains("#")) {
        // Java split drops trailing empty pieces, so "#" yields length 0 and "M1#A2##" yields 2.
        // Example: "M1#A2#3#hot" gives menu_code M1, action_code A2, position 3, label_value hot.
        // Pieces after the fifth are ignored, and label fields are cut to 250 characters.
        val strs = component_tag.split("#")

        strs.length match {
          case 0 =>
          case 1 => menu_code = strs(0)
          case 2 => menu_code = strs(0)
            action_code = strs(1)
          case 3 => menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
          case 4 => menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, math.min(250, strs(3).length))
          case _ => menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, math.min(250, strs(3).length))
            label_class = strs(4).substring(0, math.min(250, strs(4).length))
        }

      }

      // 如果 menu_code 为空或行为是 ACTION_VIEW,优先使用 view_path 匹配 menu_code
      if (menu_code.equals("") || menu_code.equals("null") || action_type.equals("ACTION_VIEW")) {
        Breaks.breakable {
          // The first key found inside view_path wins, in the map's iteration order, so
          // overlapping keys make the result depend on that order.
          for (tuple <- path_menu) {
            if (StringUtils.getNotNullString(row.getAs[String]("view_path")).contains(tuple._1)) {
              menu_code = tuple._2
              println("--------------------menu_code match successfully-----------------------")
              Breaks.break()
            }

          }

          //如果view_path没有匹配上则继续使用component_tag 作为 menu_code
          if (menu_code.equals("")) {
            menu_code = component_tag
          }
        }

      }

      // The mobile-to-created fields take the source values with nulls passed through
      // getNotNullString. device_system is always "" here, and created appears twice: raw as
      // created_time, and formatted by milliSecondsFormatTime as date_time.
      baseList += ((
        StringUtils.getNotNullString(row.getAs[String]("pseudo_session")),
        StringUtils.getNotNullString(row.getAs[String]("doctor_id")),
        StringUtils.getNotNullString(row.getAs[String]("mobile")),
        StringUtils.getNotNullString(row.getAs[String]("device_token")),
        StringUtils.getNotNullString(row.getAs[String]("user_token_tourist")),
        StringUtils.getNotNullString(row.getAs[String]("class_name")),
        StringUtils.getNotNullString(row.getAs[String]("view_path")),
        action_type, component_tag, menu_code, action_code, position, label_value, label_class,
        StringUtils.getNotNullString(row.getAs[String]("app_version")),
        StringUtils.getNotNullString(row.getAs[String]("device_type")),
        StringUtils.getNotNullString(row.getAs[String]("device_brand")),
        StringUtils.getNotNullString(row.getAs[String]("device_model")),
        "", net_type,
        StringUtils.getNotNullString(row.getAs[String]("created")),
        DateUtils.milliSecondsFormatTime(StringUtils.getNotNullString(row.getAs[String]("created")))
      ))

    })

    baseList.iterator

  }

  /**
    * 计算session_id值组成dwd.fact_log_session
    */
  val computeSessionId: ((String, Iterable[Row])) => ListBuffer[(String, String, String, String, String,
    String, String, String, String, String, String, String, String, String, String, String, String,
    String, String, String, String, String)] =
    (tup: (String, Iterable[Row])) => {

      // The group key is the pseudo_session, and it becomes the prefix of every session_id
      // produced for that group.
      val sessionID: String = tup._1
      val rowList: Iterable[Row] = tup._2
      // The suffix starts at 0 and rises by one at each gap longer than SESSION_GAP, so ids for
      // one pseudo_session are prefix0, prefix1, and so on.
      var count = 0
      val list = new ListBuffer[(String, String, String, String, String,
        String, String, String, String, String, String, String, String,
        String, String, String, String, String, String, String, String, String)]

      /*
              将同一个pseudo_session 的不同行为按时间顺序组成session,同一session_id中 相邻两个行为的时间差不能
              大于SESSION_GAP,否则须分成两个不同的session_id
              */
      rowList.toList.sortBy(r => (r.getAs[String]("created_time"), r.getAs[String]("refer_created"))).foreach(row => {

        val created = StringUtils.getNotNullString(row.getAs("created_time"))
        val refer_created = StringUtils.getNotNullString(row.getAs("refer_created"))

        // The first row of a group has refer_created equal to its own created_time, so its gap is
        // 0. Example: gaps 0, small, large give suffixes 0, 0, 1. A time that is not a decimal
        // number makes toLong throw and fails the job.
        val time_diff = created.toLong - refer_created.toLong

        if (time_diff > MyConfigSession.SESSION_GAP) {
          count += 1
        }

        list += ((
          sessionID + count,
          StringUtils.getNotNullString(row.getAs("user_id")),
          StringUtils.getNotNullString(row.getAs("mobile")),
          StringUtils.getNotNullString(row.getAs("device_token")),
          StringUtils.getNotNullString(row.getAs("user_token")),
          StringUtils.getNotNullString(row.getAs("view_class")),
          StringUtils.getNotNullString(row.getAs("view_path")),
          StringUtils.getNotNullString(row.getAs("action_type")),
          StringUtils.getNotNullString(row.getAs("component_tag")),
          StringUtils.getNotNullString(row.getAs("menu_code")),
          StringUtils.getNotNullString(row.getAs("action_code")),
          StringUtils.getNotNullString(row.getAs("position")),
          StringUtils.getNotNullString(row.getAs("label_value")),
          StringUtils.getNotNullString(row.getAs("label_class")),
          StringUtils.getNotNullString(row.getAs("app_version")),
          StringUtils.getNotNullString(row.getAs("device_type")),
          StringUtils.getNotNullString(row.getAs("device_brand")),
          StringUtils.getNotNullString(row.getAs("device_model")),
          StringUtils.getNotNullString(row.getAs("device_system")),
          StringUtils.getNotNullString(row.getAs("net_type")),
          created,
          StringUtils.getNotNullString(row.getAs("date_time"))
        ))

      })

      list

    }

}

object SessionProcessHeart extends Serializable {

  def apply(): SessionProcessHeart = new SessionProcessHeart()

  def main(args: Array[String]): Unit = {

    // With no date argument, the job exits with code 1 before any job record is written.
    if (args.length < 1) {
      System.err.println("Usage: SessionProcessHeart <yyyy-MM-dd>")
      System.exit(1)
    }

    //  定义任务记录插入语句
    val insertSQL =
      // Inserts the run with status '0'. start_time is later the key that the success and failure
      // updates use to find this row.
      s"""
               			   |insert into pica_job.schedule_job_record (job_id,job_name,job_type,job_scn,status,start_time)
               			   |values(0,'pica_dw.dw_fact_log_session_heart','3',?,'0',?)
		""".stripMargin

    val scnDate = args(0)
    val startTime = DateUtils.getTodayTime
    val insertArr = Array[String](scnDate, startTime)
    val connSql = JDBCUtil.getConnection()
    // This runs outside the try, so a failure here is not recorded in the job table.
    JDBCUtil.insertRecord(connSql, insertSQL, insertArr)

    try {
      val sessionProcessHeart = SessionProcessHeart.apply()
      import sessionProcessHeart.sparkSession.implicits._

      // SOURCE_SQL_ARGS must end in a WHERE clause, since the day filter is appended with a
      // leading "and".
      val sourceDF = sessionProcessHeart.sparkSession.sql(MyConfigSession.SOURCE_SQL_ARGS + s" and created_day='$scnDate'")

      // Keeps rows whose formatted created time starts with the scnDate string. A null created is
      // read as "0" before formatting. distinct then removes exact duplicate rows.
      val filterDS = sourceDF
        .repartition(200)
        .filter(row => {
          var createdTime = row.getAs[String]("created")
          if (createdTime == null) {
            createdTime = "0"
          }
          scnDate.equals(DateUtils.milliSecondsFormatTime(createdTime).substring(0, 10))
        }).distinct()

      // Runs first filterRows and then processColumns on each partition, with both reading the
      // broadcast maps held by the shipped instance.
      val data = filterDS.rdd.mapPartitions(sessionProcessHeart.filterRows)

      println("---------------------------------------process columns-------------------------------------------")
      val baseDF = data.mapPartitions(sessionProcessHeart.processColumns)
        .toDF("pseudo_session", "user_id"
          , "mobile", "device_token", "user_token", "view_class", "view_path", "action_type"
          , "component_tag", "menu_code", "action_code", "position", "label_value", "label_class"
          , "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type"
          , "created_time", "date_time")

      println("----------------------------------compute session id---------------------------------------------")

      val sessionIdDF = getSessionId(baseDF,sessionProcessHeart)

      // The frame feeds temp views that several later queries read, and persisting keeps the lag
      // and grouping from running again for each of them.
      sessionIdDF.persist(StorageLevel.MEMORY_AND_DISK_SER)

      println("-------------------------------match user_id 逻辑-------------------------------------------------")
      val dwFactLogSession = matchUserId(sessionIdDF, sessionProcessHeart.sparkSession, scnDate)

      /*
          针对重复的 session_id 取最大 created_time 的一条客户信息来达到session_id 与user_id 关系唯一
        */
      println("-----------------create view fact_log_session and load to dw_fact_log_session--------------------")

      // The load keeps, for each (user_id, session_id), only the rows at that pair's latest
      // created_time. Example: rows at 100 and 200 in one pair leave only the 200 row, and equal
      // latest times keep every tied row.
      dwFactLogSession.createOrReplaceTempView("fact_log_session")

      val loadDataSql =
        s"""
                   insert overwrite table ${MyConfigSession.HIVE_TABLE3} partition(created_day='${scnDate}')
                   select a.session_id,cast(a.user_id as int) user_id,a.mobile,a.device_token,a.user_token,
                   |a.app_version,a.device_type,a.device_brand,a.device_model,a.date_time
                   |from fact_log_session   a,
                   |	(select b.user_id, b.session_id , min(b.created_time) min_ct, max(b.created_time) max_ct
                   |	from fact_log_session b
                   |	group by b.user_id, b.session_id ) c
                   |where a.user_id = c.user_id and a.session_id = c.session_id and   a.created_time = c.max_ct
                   |distribute by rand()
                   |""".stripMargin

      sessionProcessHeart.sparkSession.sql(loadDataSql)

      println("----------------------------------update task record table---------------------------------------")
      val updateSQL =
        s"""
                   |update schedule_job_record set status=?,end_time=?,data_count=? where job_name='pica_dw.dw_fact_log_session_heart' and start_time='$startTime'
				""".stripMargin
      val endTime = DateUtils.getTodayTime
      val upreSta = connSql.prepareStatement(updateSQL)
      upreSta.setString(1, "1")
      upreSta.setString(2, endTime)
      // data_count is the row count of dwFactLogSession, taken before the per-pair reduction in
      // loadDataSql. toInt truncates counts beyond the Int range.
      upreSta.setInt(3, dwFactLogSession.count().toInt)
      upreSta.executeUpdate()
      JDBCUtil.close(connSql, upreSta)

      // The session is stopped only on the success path.
      sessionProcessHeart.sparkSession.stop()
    } catch {
      // The failure path sets status 2 with the exception message and end time on the row keyed by
      // startTime, then closes the connection.
      case e: Exception => println(s"-----------------------------------任务异常:e=${e}---------------------------------------------------")
        e.printStackTrace()
        val exceptionSQL =
          s"""
                       |update schedule_job_record set status=?,exception=?,end_time=? where job_name='pica_dw.dw_fact_log_session_heart' and start_time='$startTime'
					""".stripMargin
        val errorArr = Array[String]("2", e.getMessage, DateUtils.getTodayTime())
        JDBCUtil.insertRecord(connSql, exceptionSQL, errorArr)
        connSql.close()
    }

  }

  /**
    * 获取session_id根据时间逻辑
    *
    */
  def getSessionId(dataFrame: DataFrame,sessionProcessHeart:SessionProcessHeart) = {

    import sessionProcessHeart.sparkSession.implicits._

    // Orders each pseudo_session's rows by created_time so that lag gives each row the
    // created_time of the row before it.
    val pSessionWinSpec: WindowSpec = Window.partitionBy("pseudo_session").orderBy("created_time")
    val rcreDF = dataFrame.withColumn("refer_created", functions.lag(dataFrame("created_time"), 1).over(pSessionWinSpec))

    // The first row of each pseudo_session has no predecessor, so COALESCE gives it its own
    // created_time and a gap of 0.
    val coalesceDF = rcreDF.selectExpr("pseudo_session", "user_id", "mobile", "device_token",
      "user_token", "view_class", "view_path", "action_type", "component_tag",
      "menu_code", "action_code", "position", "label_value", "label_class",
      "app_version", "device_type", "device_brand", "device_model", "device_system"
      , "net_type", "created_time", "date_time", "COALESCE(refer_created,created_time) as refer_created")

    // groupBy does not keep the window's sort order inside a group, so computeSessionId sorts each
    // group by created_time (then refer_created) before it counts gaps.
    val groupRDD = coalesceDF.rdd.groupBy(_.getAs[String]("pseudo_session"))

    // Each group yields a ListBuffer, and flatMap flattens these into one row per event. The
    // column names follow the tuple order of computeSessionId.
    val sessionIdDF = groupRDD.map(sessionProcessHeart.computeSessionId).flatMap(it => it).toDF("session_id", "user_id", "mobile",
      "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag",
      "menu_code", "action_code", "position", "label_value", "label_class",
      "app_version", "device_type", "device_brand", "device_model", "device_system"
      , "net_type", "created_time", "date_time")

    sessionIdDF

  }

  /**
    * 添加用户信息
    */
  def matchUserId(dataFrame: DataFrame, sparkSQLSession: SparkSession,created_day:String) = {

    println("matchUserId开始执行-----------------------------------")
    // The configured queries below get their input only through temp view names, so each step
    // registers its result before the next query runs, and the order of these calls matters.
    dataFrame.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_ODS)

    //  获取到匹配后的结果
    val DF = sparkSQLSession.sql(MyConfigSession.INIT_USER_ID_SQL)

    // 进一步获取到未能匹配到的用户信息
    val noMatchUserIdDF = DF
      .where("user_id ='' OR user_id = '0' OR LENGTH(user_id) = 24")
      .selectExpr("session_id", "'0' as user_id",
        "mobile", "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag",
        "menu_code", "action_code", "position", "label_value", "label_class", "app_version",
        "device_type", "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time")

    noMatchUserIdDF.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_NO_MATCH)

    //通过mobile进行匹配获取到user_id
    val mobilePhoneDF: DataFrame = sparkSQLSession
      .sql(MyConfigSession.MOBILE_PHONE_SQL)
    mobilePhoneDF.createOrReplaceTempView(MyConfigSession.VIEW_MOBILE_PHONE)

    //获取设备信息,只保留 row_d = 1 的记录
    var equipmentInfoSql = MyConfigSession.EQUIPMENT_INFO_SQL
    // Any date except yesterday uses the parameterized equipment query with the quoted date
    // appended; yesterday uses the plain query.
    if(created_day != DateUtils.getYesterdayDate){
      equipmentInfoSql = MyConfigSession.EQUIPMENT_INFO_SQL_ARGS +s"'$created_day'"
    }
    println(s"equipmentInfoSql=$equipmentInfoSql")
    val equipmentDF = sparkSQLSession.sql(equipmentInfoSql).where("row_d =1")
    equipmentDF.createOrReplaceTempView(MyConfigSession.VIEW_EQUIPMENT_INFO)

    //通过device_token进行匹配获取到user_id
    val deviceTokenDF: DataFrame = sparkSQLSession
      .sql(MyConfigSession.DEVICE_TOKEN_SQL)

    /*
    与保留下来的正确匹配的数据union,得到最终dwd.fact_log_session数据
     */

    val rightUserId = DF.where("user_id !='' and user_id != '0' and LENGTH(user_id) !=24")

    // Mobile matches that still yield '0' are dropped, leaving those rows to be covered by the
    // device_token result.
    val mobilePhoneResDF = mobilePhoneDF.where("user_id !='0'")

    // union matches columns by position, so all three frames must list their columns in the same
    // order. The combined result is the view read by USER_ID_INT_SQL.
    rightUserId
      .union(mobilePhoneResDF)
      .union(deviceTokenDF)
      .createOrReplaceTempView(MyConfigSession.VIEW_DEVICE_TOKEN)

    /**
      * 将user_id 转换成数值类型
      */
    val USER_ID_INT_SQL =
      // Builds id from the date without dashes plus a row number over all rows, ordered by
      // created_time (partition by 1 puts every row in one window). user_id_int comes from
      // pica_doctor rows with delete_flag 1 created by that day, and 0 when none match.
      s"""
               |SELECT   concat(regexp_replace( '$created_day',"-","") ,cast(row_number() over(partition by 1 order by created_time) as string)) as id,
               |ss.session_id, ss.user_id,COALESCE(b.id,0) user_id_int, ss.mobile, ss.device_token, ss.user_token,
               |ss.view_class,ss.view_path,ss.action_type,ss.component_tag, ss.menu_code,
               |ss.action_code, ss.position,ss.label_value,ss.label_class,ss.app_version, ss.device_type,
               |ss.device_brand, ss.device_model,ss.device_system,ss.net_type,ss.created_time,
               |ss.date_time from ${MyConfigSession.VIEW_DEVICE_TOKEN}  AS ss
               |left join (select  id,cast(id as string) id_str  from pica_ds.pica_doctor a where a.delete_flag = 1 and to_date(a.creat_time) <= '$created_day') AS b on ss.user_id = b.id_str
               |""".stripMargin

    val userIdDF = sparkSQLSession.sql(USER_ID_INT_SQL)

    userIdDF

  }

}
