/*
 * Holds the Hive table names, source and dimension queries, temporary view names and per-day SQL
 * that the session jobs share. The user-matching statements chain through the views: the ODS view
 * gets a non-null user_id, the no-match view is left-joined to doctors by mobile into the
 * mobile-phone view, and rows still at '0' there are joined by device_token to the equipment view.
 * The four insert overwrite statements each read one day of dw_fact_log_session through the
 * :created_day named parameter and rewrite their own table's partitions by dynamic partitioning,
 * which UseUtil.setConfigure enables along with the regex column names they rely on.
 */
package com.config

/**
  * Session 任务用到的表名、SQL 和常量
  */
object MyConfigSession {

  //hive 目标表
  final val HIVE_TABLE1 = "pica_dw.dw_fact_log_session"
  final val HIVE_TABLE2 = "pica_dw.dw_fact_log_session_path"
  final val HIVE_TABLE3 = "pica_dw.dw_fact_log_session_heart"
  final val HIVE_TABLE4 = "pica_dw.dw_fact_log_session_menu_calc"
  final val HIVE_TABLE5 = "pica_dw.dw_fact_log_sesson_pref"
  final val HIVE_TABLE6 = "pica_dw.dw_fact_log_sesson_term"

  //同一pseudo_session相邻两个行为间隔超过30分钟则切分为新会话（毫秒）
  final val SESSION_GAP: Long = 30 * 60 * 1000L

  // 源数据：列顺序即 SessionProcess 中 Row 的构造顺序，调用方追加 and created_day='...'
  final val SOURCE_SQL =
    """
      |select pseudo_session,doctor_id,mobile,device_token,user_token_tourist,class_name,view_path,action,
      |component_tag,app_version,device_type,device_brand,device_model,network_type,created
      |from pica_log.app_trace_log where 1=1""".stripMargin
  /**
   * Same text as SOURCE_SQL; callers append the created_day condition to either.
   */
  final val SOURCE_SQL_ARGS = SOURCE_SQL

  //维表广播
  final val ACTION_TYPE_SQL = "select action_type,is_valid from pica_dw.dw_dim_log_action"
  final val ACTION_CATEGORY_SQL = "select action_type,action_category from pica_dw.dw_dim_log_action"
  //心跳任务：ACTION_HEART 视为有效的页面浏览
  final val ACTION_TYPE_SQL_HEART =
    "select action_type,if(action_category='ACTION_HEART','1',is_valid) is_valid from pica_dw.dw_dim_log_action"
  /**
   * Rewriting the heartbeat category to ACTION_VIEW makes heartbeat rows carry the same category
   * as ordinary page views.
   */
  final val ACTION_CATEGORY_SQL_HEART =
    "select action_type,if(action_category='ACTION_HEART','ACTION_VIEW',action_category) action_category from pica_dw.dw_dim_log_action"
  final val CLASS_NAME_SQL = "select class_name,is_valid from pica_dw.dw_dim_log_class_name"
  final val MENU_CODE_SQL = "select view_path,menu_code from pica_dw.dw_dim_log_menu_code"

  //临时视图
  final val VIEW_SESSION_ODS = "view_session_ods"
  final val VIEW_SESSION_NO_MATCH = "view_session_no_match"
  final val VIEW_MOBILE_PHONE = "view_mobile_phone"
  final val VIEW_EQUIPMENT_INFO = "view_equipment_info"
  final val VIEW_DEVICE_TOKEN = "view_device_token"

  // 以下三条SQL只替换user_id，其余列按输入的顺序原样返回（需 spark.sql.parser.quotedRegexColumnNames=true）
  final val INIT_USER_ID_SQL =
    // The possessive `(session_id|user_id)?+.+` drops exactly those two names: on "user_id" the
    // group takes the whole name and cannot give it back, so .+ has nothing left, while
    // "user_id_int" still matches because .+ takes "_int".
    s"select ss.session_id,COALESCE(ss.user_id,'') AS user_id,ss.`(session_id|user_id)?+.+` from ${VIEW_SESSION_ODS} ss"

  //手机号匹配医生id，未匹配到为'0'
  final val MOBILE_PHONE_SQL =
    // The doctor subquery keeps one id per phone (the largest), so the left join never multiplies
    // session rows; empty phones are excluded there, so an empty or null mobile finds no doctor
    // and gets '0'.
    s"""
       |select ss.session_id,COALESCE(cast(b.id as string),'0') AS user_id,ss.`(session_id|user_id)?+.+`
       |from ${VIEW_SESSION_NO_MATCH} ss
       |left join (select mobile_phone,max(id) id from pica_ds.pica_doctor where delete_flag = 1 and mobile_phone != ''
       |group by mobile_phone) b
       |on ss.mobile = b.mobile_phone""".stripMargin

  //设备信息：每个device_token最新的一条 row_d = 1
  final val EQUIPMENT_INFO_SQL =
    """
      |select device_token,user_id,row_number() over(partition by device_token order by modify_time desc) row_d
      |from pica_ds.pica_equipment_info where delete_flag = 1 and device_token != ''""".stripMargin
  //调用方追加 '日期'
  final val EQUIPMENT_INFO_SQL_ARGS = EQUIPMENT_INFO_SQL + " and to_date(modify_time) <= "

  //手机号仍未匹配的数据用device_token匹配，未匹配到为'0'
  final val DEVICE_TOKEN_SQL =
    // Only rows still at '0' come out of this statement, so rows matched by mobile are not
    // returned here; the join takes every equipment-view row for the token, so that view must hold
    // one row per token for each session row to stay single.
    s"""
       |select ss.session_id,COALESCE(cast(b.user_id as string),'0') AS user_id,ss.`(session_id|user_id)?+.+`
       |from ${VIEW_MOBILE_PHONE} ss
       |left join ${VIEW_EQUIPMENT_INFO} b on ss.device_token = b.device_token
       |where ss.user_id = '0'""".stripMargin

  // 由当天 dw_fact_log_session 计算的四张表，:created_day 为参数
  final val PATH_SQL =
    // Within each session ordered by created_time, step_id counts views from 1, refer_* take the
    // previous view ('' on the first), and stay_time is the next view's time minus this one, 0 on
    // the last; views at 1000, 4000, 9000 give 3000, 5000, 0.
    s"""
       |insert overwrite table ${HIVE_TABLE2} partition(created_day)
       |select session_id,user_id,user_id_int,row_number() over w step_id,menu_code,view_class,view_path,
       |COALESCE(lag(menu_code) over w,'') refer_menu_code,COALESCE(lag(view_class) over w,'') refer_view_class,
       |COALESCE(lag(view_path) over w,'') refer_view_path,
       |COALESCE(cast(lead(created_time) over w as bigint) - cast(created_time as bigint),0) stay_time,
       |created_time,date_time,created_day
       |from ${HIVE_TABLE1} where created_day = :created_day and action_type = 'ACTION_VIEW'
       |window w as (partition by session_id order by created_time)""".stripMargin

  /**
   * Menus '' and '0' are left out; menu_time is the last minus the first time within the menu, so
   * a view at 1000 and a click at 1500 give action_count 2 and menu_time 500, and a single row
   * gives 0.
   */
  final val MENU_CALC_SQL =
    s"""
       |insert overwrite table ${HIVE_TABLE4} partition(created_day)
       |select session_id,max(user_id),max(user_id_int),menu_code,count(1) action_count,
       |min(created_time) begin_time,max(created_time) end_time,
       |cast(max(created_time) as bigint) - cast(min(created_time) as bigint) menu_time,created_day
       |from ${HIVE_TABLE1} where created_day = :created_day and menu_code != '' and menu_code != '0'
       |group by session_id,menu_code,created_day""".stripMargin

  /**
   * Only click and expose rows with a non-empty module_class1 count, grouped per user across
   * sessions; each row adds 1 to exactly one of the two sums.
   */
  final val PREF_SQL =
    s"""
       |insert overwrite table ${HIVE_TABLE5} partition(created_day)
       |select user_id,max(user_id_int),module_class1,module_class2,
       |sum(if(action_type = 'ACTION_CLICK',1,0)) click_count,sum(if(action_type = 'ACTION_EXPOSE',1,0)) expose_count,created_day
       |from ${HIVE_TABLE1} where created_day = :created_day and module_class1 != ''
       |and action_type in ('ACTION_CLICK','ACTION_EXPOSE')
       |group by user_id,module_class1,module_class2,created_day""".stripMargin

  /**
   * net_type is part of the grouping, so a session that switches network yields one row per
   * network, each with its own first and last time and count.
   */
  final val TERM_SQL =
    s"""
       |insert overwrite table ${HIVE_TABLE6} partition(created_day)
       |select session_id,max(user_id),max(user_id_int),device_token,device_type,device_brand,device_model,app_version,net_type,
       |min(created_time) begin_time,max(created_time) end_time,count(1) action_count,created_day
       |from ${HIVE_TABLE1} where created_day = :created_day
       |group by session_id,device_token,device_type,device_brand,device_model,app_version,net_type,created_day""".stripMargin
}
