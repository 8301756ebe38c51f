/*
 * Builds one day's partition of a session fact table from raw app log rows in Hive and records the
 * run in a MySQL job table. main registers the run, then runs the steps in order: fill in missing
 * device token, doctor id and mobile within each pseudo_session; filterRows drops actions not
 * marked valid; processColumns splits component_tag and fills menu_code into SessionLog records;
 * getSessionId with computeSessionId cuts each pseudo_session into numbered sessions by time gap;
 * matchUserId settles user ids and adds an integer user id and a row id. The result overwrites
 * that day's Hive partition, and the job row is marked done or failed. The lookup maps are
 * broadcast once, when SessionProcess is constructed, and are read inside the partition functions.
 */
package com.session

import java.sql.{PreparedStatement, Connection}

import com.config.MyConfigSession
import com.pica.utils.{DateUtils, StringUtils}
import com.utils.{JDBCUtil, UseUtil}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import org.apache.spark.SparkConf

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks._

/**
 * Entry point: main drives one run for a single day and owns the MySQL connection used for the job
 * record from start to finish.
 */
object SessionProcess extends Serializable {

  def apply(): SessionProcess = new SessionProcess()

  /**
   * args(0), when given, should use the same format as DateUtils.getYesterdayDate, because
   * matchUserId compares the two and the value also becomes the created_day partition.
   */
  def main(args: Array[String]): Unit = {
    //任务记录表的插入语句
    val insertSQL =
      """
        |insert into pica_job.schedule_job_record (job_id,job_name,job_type,job_scn,status,start_time)
        |values(1969,'pica_dw.dw_fact_log_session','3',?,'0',?)
		""".stripMargin

    var scnDate = DateUtils.getYesterdayDate()
    if (args.length >= 1) {
      scnDate = args(0)
    }
    println(s"scnDate=${scnDate}")
    // startTime is also the key the success and failure updates use to find this run's row, so it
    // must not change during the run.
    val startTime = DateUtils.getTodayTime
    val insertArr = Array(scnDate, startTime)

    //mysql task record table
    val connSql: Connection = JDBCUtil.getConnection
    JDBCUtil.insertRecord(connSql, insertSQL, insertArr)

    try {
      val sessionProcess = SessionProcess()
      // The day is appended as an extra "and" condition, so SOURCE_SQL must end in a where clause
      // that accepts one more; distinct then removes exact duplicate rows after they are spread
      // over 200 partitions.
      val sourceDF: DataFrame = sessionProcess.sparkSession.sql(MyConfigSession.SOURCE_SQL + s" and created_day='${scnDate}'")
        .repartition(200).distinct()

      //1、补全缺失数据列（device_token设备token，doctor_id登录用户id，mobile手机号）
      val groupRdd = sourceDF.rdd.groupBy(r => r.getAs[String]("pseudo_session"))
      // Within each pseudo_session, rows are walked from newest to oldest created. An empty
      // device_token or mobile, or a doctor_id that is empty or "0", takes the last valid value
      // seen, which comes from the nearest later row. Example: created 3, 2, 1 with doctor_id 7,
      // null, "0" gives 7, 7, 7; if the newest row has none, it gets "" or "0" until a value turns
      // up.
      val resRdd: RDD[Row] = groupRdd.flatMap(g => {
        val resList = new ListBuffer[Row]()
        var rowList: Iterable[Row] = g._2
        //按created从高往低遍历
        rowList = rowList.toList.sortWith((x, y) => x.getAs[String]("created") > y.getAs[String]("created"))
        var thisDeviceToken: String = ""
        var thisDoctorId: String = "0"
        var thisMobile: String = ""
        rowList.foreach(row => {
          var deviceToken = row.getAs[String]("device_token")
          var doctorId = row.getAs[String]("doctor_id")
          var mobile = row.getAs[String]("mobile")

          if (deviceToken != null && !deviceToken.equals("")) //有值，更新token
            thisDeviceToken = deviceToken
          else {
            deviceToken = thisDeviceToken
          }
          if (doctorId != null && !doctorId.equals("") && !doctorId.equals("0")) //有值，更新doctor
            thisDoctorId = doctorId
          else
            doctorId = thisDoctorId

          if (mobile != null && !mobile.equals("")) //有值，更新mobile
            thisMobile = mobile
          else {
            mobile = thisMobile
          }

          // The fields must follow the column order of SOURCE_SQL, because createDataFrame below
          // reuses sourceDF.schema for these rows.
          resList += Row(row.getAs[String]("pseudo_session")
            , doctorId
            , mobile
            , deviceToken
            , row.getAs[String]("user_token_tourist")
            , row.getAs[String]("class_name")
            , row.getAs[String]("view_path")
            , row.getAs[String]("action")
            , row.getAs[String]("component_tag")
            , row.getAs[String]("app_version")
            , row.getAs[String]("device_type")
            , row.getAs[String]("device_brand")
            , row.getAs[String]("device_model")
            , row.getAs[String]("network_type")
            , row.getAs[String]("created"))
        })
        resList.iterator
      })

      val resDF = sessionProcess.sparkSession.createDataFrame(resRdd, sourceDF.schema)
      resDF.persist(StorageLevel.MEMORY_AND_DISK_SER)
      println("resDF.show=======>")

      //2、行过滤
      val data: RDD[Row] = resDF.rdd.mapPartitions(sessionProcess.filterRows)

      //3、添加或补全相应列数据
      println("---------------------------------------process columns-------------------------------------------")
      import sessionProcess.sparkSession.implicits._
      // processColumns runs once per partition and yields SessionLog records; toDF names their 24
      // fields by position, which renames doctor_id to user_id and class_name to view_class, so
      // this name list must follow SessionLog's field order.
      val rdd: RDD[SessionLog] = data.mapPartitions(sessionProcess.processColumns)
      val baseDF: DataFrame = rdd.toDF("pseudo_session", "user_id", "mobile", "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class", "module_class1", "module_class2", "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time")

      //4、计算session_id
      println("----------------------------------compute session id---------------------------------------------")
      // The returned rows carry session_id in the first column, where pseudo_session was.
      val sessionIdDF = sessionProcess.getSessionId(baseDF, sessionProcess)

      // Persisted because it is read twice: once by the matchUserId pipeline and once by the count
      // written as data_count.
      sessionIdDF.persist(StorageLevel.MEMORY_AND_DISK_SER)
      println("sessionIdDF.show=======>")

      //5、用户ID匹配
      println("-------------------------------match user_id 逻辑-------------------------------------------------")
      // scnDate is passed on because matchUserId switches to the dated equipment query when the
      // day is not yesterday.
      val dwFactLogSession: DataFrame = sessionProcess.matchUserId(sessionIdDF, sessionProcess.sparkSession, scnDate)

      println("dwFactLogSession.show=======>")

      println("-----------------create view fact_log_session and load to dw_fact_log_session--------------------")
      dwFactLogSession.createOrReplaceTempView("fact_log_session")
      // insert overwrite replaces only the scnDate partition, so rerunning a day replaces its
      // rows. select * maps columns by position, so matchUserId's output order must match the Hive
      // table. distribute by rand() spreads rows randomly across tasks before the write.
      val loadDataSql = s"insert overwrite table ${MyConfigSession.HIVE_TABLE1} partition(created_day='${scnDate}') select * from fact_log_session distribute by rand()"
      sessionProcess.sparkSession.sql(loadDataSql)

      //update mysql task record table
      println("----------------------------------update task record table---------------------------------------")
      val updateSQL =
        s"""
           |update schedule_job_record set status=?,end_time=?,data_count=? where job_id=1969 and start_time='${startTime}'
				""".stripMargin

      val endTime = DateUtils.getTodayTime
      val upreSta: PreparedStatement = connSql.prepareStatement(updateSQL)
      upreSta.setString(1, "1")
      upreSta.setString(2, endTime)
      // data_count is the row count of sessionIdDF, taken before user id matching; toInt truncates
      // counts above Int.MaxValue.
      upreSta.setInt(3, sessionIdDF.count().toInt)
      upreSta.executeUpdate()
      JDBCUtil.close(connSql, upreSta)
      sessionProcess.sparkSession.stop()
    } catch {
      //mysql table exception
      case e: Exception =>
        println(s"-----------------------------------任务异常---------------------------------------------------")
        e.printStackTrace()

        val exceptionSQL =
          s"""
             |update schedule_job_record set status=?,exception=?,end_time=? where job_id=1969 and start_time='${startTime}'
					""".stripMargin

        val errorArr = Array("2", e.getMessage, DateUtils.getTodayTime)
        JDBCUtil.insertRecord(connSql, exceptionSQL, errorArr)
        connSql.close()
    }
  }

}

/**
 * Serializable because filterRows, processColumns and computeSessionId are function values that
 * capture this instance and are shipped to executors with it.
 */
class SessionProcess extends Serializable {



  /**
    * 获得sparkSQL session
    *
    * @param appName
    * @return
    */
  def getSparkSession(appName: String): SparkSession = {
    // setConfigure must change conf before getOrCreate reads it; if a session already exists,
    // getOrCreate returns that session instead.
    val conf = new SparkConf().setAppName(appName)
    //设置utils.Configure 参数
    UseUtil.setConfigure(conf)
    val sparkSession = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
    sparkSession
  }

  /**
   * Built in the constructor, so creating a SessionProcess starts Spark and runs the four lookup
   * queries below; those fields must stay after this one, since they use it during initialisation.
   */
  val sparkSession = getSparkSession("SessionProcess")
  //hive or mysql table broadcast value
  val actionTypeBroad: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_TYPE_SQL, "action_type", "is_valid")
  val classNameBroad = UseUtil.getBroadcast(sparkSession, MyConfigSession.CLASS_NAME_SQL, "class_name", "is_valid");
  val menuCodeBroad: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession, MyConfigSession.MENU_CODE_SQL, "view_path", "menu_code")

  val actionCategory: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_CATEGORY_SQL, "action_type", "action_category")

  /**
    * 行过滤：保留有效的Action行为：（1）点击行为、运营位置曝光的component_tag含#（2）页面浏览（3）有效的 pageid
    */
  def filterRows = (rows: Iterator[Row]) => {

    // A row survives only if its action maps to "1"; unknown actions default to "-1" and are
    // dropped. Then, by category (default ACTION): clicks and exposures need a component_tag
    // containing #, views always pass, and any other category passes when class_name is set and
    // not mapped to "0", so unmapped class names pass.
    val rowList = new ListBuffer[Row]
    val actionTypeMap: Map[String, String] = actionTypeBroad.value
    val classNameMap = classNameBroad.value
    val actionCategoryMap = actionCategory.value

    // Broadcast values are read once per partition, then the whole partition is loaded into a
    // list, so memory use grows with partition size.
    for (row <- rows.toList) {
      val action = StringUtils.getNotNullString(row.getAs[String]("action"))

      if (actionTypeMap.getOrElse(action, "-1").equals("1")) {
        //判断action是否有效
        val action_type = actionCategoryMap.getOrElse(action, "ACTION")
        if (action_type.equals("ACTION_CLICK") || action_type.equals("ACTION_EXPOSE")) {
          // (1)判断点击行为、运营位置曝光，component_tag是否存在
          if (row.getAs[String]("component_tag") != null && row.getAs[String]("component_tag").contains("#"))
            rowList += row
        } else if (action_type.equals("ACTION_VIEW")) {
          //(2)页面浏览
          rowList += row;
        } else if (row.getAs[String]("class_name") != null && !classNameMap.getOrElse(row.getAs[String]("class_name"), "-1").equals("0")) {
          //(3)判断pageid是否有效
          rowList += row;
        }
      }
    }

    rowList.iterator
  }

  /**
    * 补全或添加列数据（包括用户ID,pseudo_session,手机号，设备token,view_class,action_type,menu_code,action_code,position,label_value,label_class）
    */
  def processColumns = (rows: Iterator[Row]) => {
    // Turns each surviving row into a SessionLog; every string column goes through
    // StringUtils.getNotNullString, and action_type stays "" only when action is null.
    val baseList = new ListBuffer[SessionLog]
    val path_menu: Map[String, String] = menuCodeBroad.value
    val actionCategoryMap = actionCategory.value
    for (row <- rows.toList) {
      //提取network_type
      val net_type = UseUtil.netTypeMatch(StringUtils.getNotNullString(row.getAs[String]("network_type")))

      //2、提取Action (点击、页面浏览曝光、运营位置曝光)
      var action_type = ""
      if (row.getAs[String]("action") != null) {
        action_type = actionCategoryMap.getOrElse(row.getAs[String]("action"), "ACTION")
      }

      //3、component_tag拆分,设置menu_code,action_code,position,label_value,label_class
      val component_tag = StringUtils.getNotNullString(row.getAs[String]("component_tag"))
      var menu_code: String = ""
      var action_code: String = ""
      var position: String = ""
      var label_value: String = ""
      var label_class: String = ""
      var module_class1 = ""
      var module_class2 = ""

      // A tag without # leaves all seven derived parts empty, although component_tag itself is
      // still kept.
      if (component_tag.contains("#")) {
        // split drops trailing empty parts, so "M1#A2#" yields 2 parts and a lone "#" yields none
        // (case 0). Example: "M1#A2#3#txt#c" sets menu_code M1, action_code A2, position 3,
        // label_value txt and label_class c; parts after the seventh are ignored.
        val strs = component_tag.split("#")
        //switch语法：1、变量前面是match；2、_ =>：表示默认匹配
        strs.length match {
          case 0 =>
          case 1 => menu_code = strs(0)
          case 2 => {
            menu_code = strs(0)
            action_code = strs(1)
          }
          case 3 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
          }
          case 4 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            // label_value keeps at most the first 250 characters.
            label_value = strs(3).substring(0, math.min(250, strs(3).length))
          }
          case 5 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, math.min(250, strs(3).length))
            label_class = strs(4)
          }
          case 6 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, math.min(250, strs(3).length))
            label_class = strs(4)
            module_class1 = strs(5)
          }

          case _ => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, math.min(250, strs(3).length))
            label_class = strs(4)
            module_class1 = strs(5)
            module_class2 = strs(6)
          }
        }
      }

      //4、添加menu_code
      if ((menu_code.equals("") || menu_code.equals("null") || menu_code.equals("0") || menu_code.length > 3)
        && action_type.equals("ACTION_VIEW")) {
        // Page views whose menu_code is empty, "null", "0" or longer than 3 characters are looked
        // up by view_path. The code starts as "0", and the first map entry, in the map's iteration
        // order, whose key is a substring of view_path supplies it; with no match it stays "0".
        menu_code = "0"

        breakable({

          for (tuple <- path_menu) {
            if (StringUtils.getNotNullString(row.getAs[String]("view_path")).contains(tuple._1)) {

              menu_code = tuple._2
              println("--------------------menu_code match successfully-----------------------")
              // break() throws out to breakable, so the loop ends at the first match and the check
              // after the loop is skipped.
              break()
            }
          }
          if (menu_code.equals("")) {
            menu_code = component_tag
          }
        })
      }

      //5、时间戳转换（date_time）
      baseList += SessionLog(StringUtils.getNotNullString(row.getAs[String]("pseudo_session")),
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
        module_class1,
        module_class2,
        StringUtils.getNotNullString(row.getAs[String]("app_version")),
        StringUtils.getNotNullString(row.getAs[String]("device_type")),
        StringUtils.getNotNullString(row.getAs[String]("device_brand")),
        StringUtils.getNotNullString(row.getAs[String]("device_model")),
        "", //device_system暂不处理
        net_type,
        StringUtils.getNotNullString(row.getAs[String]("created")),
        DateUtils.milliSecondsFormatTime(StringUtils.getNotNullString(row.getAs[String]("created")))
      )

    }

    baseList.iterator
  }


  /**
    * 按与上一条记录的时间间隔切分会话，计算session_id
    */
  val computeSessionId: ((String, Iterable[Row])) => mutable.ListBuffer[SessionLog] = tuple => {
    // The first row's refer_created was coalesced to its own created_time, so its gap is 0 and it
    // gets suffix 0. The suffix only grows. Example: created 1000, 1500, 9000 with a SESSION_GAP
    // of 5000 gives ids pseudo_session+"0", +"0", +"1". groupBy keeps no order, so the rows are
    // numbered by created_time, and at equal times the one after a gap (smaller refer_created) first.
    val sessionID: String = tuple._1
    val rowList: Iterable[Row] = tuple._2
    var count: Int = 0
    val list = new mutable.ListBuffer[SessionLog]
    // Sorting by strings matches numeric order only while values have equal length; both fields
    // must parse as Long, or toLong below throws and fails the job.
    for (row <- rowList.toList.sortBy(r => (r.getAs[String]("created_time"), r.getAs[String]("refer_created")))) {
      val created = StringUtils.getNotNullString(row.getAs[String]("created_time"))
      val refer_created = StringUtils.getNotNullString(row.getAs[String]("refer_created"))
      val time_diff = created.toLong - refer_created.toLong
      // A gap exactly equal to SESSION_GAP stays in the current session; only a larger gap starts
      // a new one.
      if (time_diff > MyConfigSession.SESSION_GAP) {
        //当超过SESSION_GAP划入下一会话 =>session_id追加数字区分
        count = count + 1
      }
      // The id is the pseudo_session followed by the decimal count, for example "abc" with count 2
      // gives "abc2".
      list += SessionLog(sessionID + count, //session_id追加数字区分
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
        StringUtils.getNotNullString(row.getAs[String]("module_class1")),
        StringUtils.getNotNullString(row.getAs[String]("module_class2")),
        StringUtils.getNotNullString(row.getAs[String]("app_version")),
        StringUtils.getNotNullString(row.getAs[String]("device_type")),
        StringUtils.getNotNullString(row.getAs[String]("device_brand")),
        StringUtils.getNotNullString(row.getAs[String]("device_model")),
        StringUtils.getNotNullString(row.getAs[String]("device_system")),
        StringUtils.getNotNullString(row.getAs[String]("net_type")),
        created,
        StringUtils.getNotNullString(row.getAs[String]("date_time"))
      )
    }

    list

  }

  /**
    * 添加或修改 session_id
    */

  def getSessionId(dataFrame: DataFrame,sessionProcess: SessionProcess) = {

    // lag over this window puts into refer_created the created_time of the previous row in the
    // same pseudo_session, ordered by created_time.
    val pSessionWinSpec = Window.partitionBy("pseudo_session").orderBy("created_time")

    val rcreDF = dataFrame.withColumn("refer_created", lag(dataFrame("created_time"), 1) over pSessionWinSpec)
    // Keeps the 24 columns in SessionLog order plus refer_created; computeSessionId reads them by
    // name.
    val coalesceDF = rcreDF.selectExpr("pseudo_session", "user_id", "mobile", "device_token", "user_token", "view_class",
      "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class", "module_class1", "module_class2", "app_version",
      "device_type", "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time", "COALESCE(refer_created,created_time) as refer_created")

    // Grouping again brings each pseudo_session's rows into one task, because computeSessionId
    // needs the whole group at once.
    val groupRDD = coalesceDF.rdd.groupBy((row: Row) => row.getAs[String]("pseudo_session"))
    import sessionProcess.sparkSession.implicits._
    // Each group yields a ListBuffer that is flattened into one record per row; the first field
    // now holds the numbered id, hence the name session_id in toDF.
    val rdd: RDD[SessionLog] = groupRDD.map(sessionProcess.computeSessionId).flatMap(it => it)
    val sessionIdDF = rdd.toDF("session_id", "user_id", "mobile", "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class", "module_class1", "module_class2", "app_version",
      "device_type", "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time")

    sessionIdDF
  }

  /**
    * 匹配用户ID
    *
    * @return
    */
  def matchUserId(dataFrame: DataFrame, sparkSQLSession: SparkSession,created_day: String) = {
    println("matchUserId开始执行-----------------------------------")
    // The configured queries run in sequence, with views registered between them; any query that
    // reads a view needs it registered first, so keep this order.
    dataFrame.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_ODS)
    val DF: DataFrame = sparkSQLSession.sql(MyConfigSession.INIT_USER_ID_SQL)
    //未匹配到的user_id置为“0”
      val noMatchUserIdDF = DF.where("user_id ='' OR user_id = '0' OR LENGTH(user_id) = 24")
            .selectExpr("session_id","'0' as user_id", "mobile", "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class", "module_class1", "module_class2", "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type", "created_time", "date_time" )
    // Rows whose user_id is empty, "0" or exactly 24 characters long are kept with user_id set to
    // "0"; a null user_id meets neither this test nor the one for rightUserId.
    noMatchUserIdDF.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_NO_MATCH)

    val mobilePhoneDF = sparkSQLSession.sql(MyConfigSession.MOBILE_PHONE_SQL)
    mobilePhoneDF.createOrReplaceTempView(MyConfigSession.VIEW_MOBILE_PHONE)
    //非昨天的数据使用带日期参数的设备信息SQL
    var equipmentInfoSql =MyConfigSession.EQUIPMENT_INFO_SQL
    // The plain equipment query serves yesterday; any other day uses EQUIPMENT_INFO_SQL_ARGS with
    // the day appended as a quoted literal, so that SQL must end where a date value is expected.
    if(! created_day.equals(DateUtils.getYesterdayDate())){
      equipmentInfoSql=MyConfigSession.EQUIPMENT_INFO_SQL_ARGS  + s"'${created_day}'"
    }
    println(s"equipmentInfoSql=${equipmentInfoSql}")

    val equipmentDF = sparkSQLSession.sql(equipmentInfoSql)
      .where("row_d =1")
    equipmentDF.createOrReplaceTempView(MyConfigSession.VIEW_EQUIPMENT_INFO)

    val deviceTokenDF = sparkSQLSession.sql(MyConfigSession.DEVICE_TOKEN_SQL)
    // user_id正确，且匹配的数据
    val rightUserId= DF.where("user_id !='' and user_id != '0' and LENGTH(user_id) !=24")
    // union matches columns by position, not by name, so the three inputs must list the same
    // columns in the same order; duplicates are kept.
    val mobilePhoneResDF = mobilePhoneDF.where("user_id !='0'")
    val dwFactLogSession: DataFrame = rightUserId.union(mobilePhoneResDF).union(deviceTokenDF)
    dwFactLogSession.createOrReplaceTempView(MyConfigSession.VIEW_DEVICE_TOKEN)

    // id is the day with its dashes removed followed by the row's 1-based rank by created_time
    // over all rows; partition by 1 puts every row in one window. user_id_int is the matched
    // doctor id, or 0 when no doctor with delete_flag 1, created on or before the day, matches
    // user_id.
    val USER_ID_INT_SQL =
      s"""
           |SELECT   concat(regexp_replace( '${created_day}',"-","") ,cast(row_number() over(partition by 1 order by created_time) as string)) as id,
           |ss.session_id, ss.user_id,COALESCE(b.id,0) user_id_int, ss.mobile, ss.device_token, ss.user_token,
           |ss.view_class,ss.view_path,ss.action_type,ss.component_tag, ss.menu_code,
           |ss.action_code, ss.position,ss.label_value,ss.label_class,ss.module_class1,ss.module_class2,ss.app_version, ss.device_type,
           |ss.device_brand, ss.device_model,ss.device_system,ss.net_type,ss.created_time,
           |ss.date_time from ${MyConfigSession.VIEW_DEVICE_TOKEN}  AS ss
           |left join (select  id,cast(id as string) id_str  from pica_ds.pica_doctor a where a.delete_flag = 1 and to_date(a.creat_time) <= '${created_day}') AS b on ss.user_id = b.id_str
           |""".stripMargin

    val userIdDF = sparkSQLSession.sql(USER_ID_INT_SQL)
    userIdDF
  }

}

/**
  * output data schema
  */
case class SessionLog(pseudo_session: String,
                      user_id: String,
                      mobile:String,
                      device_token: String,
                      user_token: String,
                      view_class: String,
                      view_path: String,
                      action_type: String,
                      component_tag: String,
                      menu_code: String,
                      action_code: String,
                      position: String,
                      label_value: String,
                      label_class: String,
                      module_class1: String,
                      module_class2: String,
                      app_version: String,
                      device_type: String,
                      device_brand: String,
                      device_model: String,
                      device_system: String,
                      net_type: String,
                      created_time: String,
                      date_time: String
                    )
