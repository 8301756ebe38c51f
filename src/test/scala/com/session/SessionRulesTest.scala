/*
 * Checks the per-row steps of the session build one by one: keeping source rows by action and
 * class, splitting component_tag and looking up menus, numbering sessions by the gap, and filling
 * user ids. Source rows are built with the fifteen string columns of the source query, and
 * SessionLog values with only the fields a test needs set. One SessionProcess is created after
 * seeding and shared by every test.
 */
package com.session

import com.config.MyConfigSession
import com.session.TestWarehouse._
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.when
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object SessionRulesTest {
  /**
   * Kept in the companion object because JUnit creates a new test instance per method, so all
   * tests share one job and its SparkSession.
   */
  var sessionProcess: SessionProcess = _

  @BeforeClass def setUp(): Unit = {
    seed()
    sessionProcess = SessionProcess()
  }
}

/**
  * The rules SessionProcess rests on, against the sample dimension, doctor and equipment tables.
  */
class SessionRulesTest {
  import SessionRulesTest.sessionProcess

  /**
   * The same fifteen names, in the same order, as the source query's select list.
   */
  private val sourceSchema = StructType(("pseudo_session,doctor_id,mobile,device_token,user_token_tourist,class_name," +
    "view_path,action,component_tag,app_version,device_type,device_brand,device_model,network_type,created")
    .split(",").map(StructField(_, StringType)))

  /**
   * Only action, class_name, view_path, component_tag and network_type vary; created is fixed
   * epoch milliseconds.
   */
  private def logRow(action: String, className: String, viewPath: String, tag: String, net: String = "wifi"): Row =
    new GenericRowWithSchema(Array[Any]("ps", "", "", "", "", className, viewPath, action, tag, "1.0", "android", "b",
      "m", net, "1796119200000"), sourceSchema)

  /**
   * The constant "m" is what the user-id test reads back as module_class1 after matching.
   */
  private def log(id: String, userId: String, mobile: String, deviceToken: String, created: Long): SessionLog =
    SessionLog(id, userId, mobile, deviceToken, "", "", "", "ACTION_VIEW", "", "", "", "", "", "", "m", "", "", "", "", "",
      "", "", created.toString, "")

  @Test def filterRowsKeepsValidActions(): Unit = {
    // The click tagged "12" (no '#') must go while the same click with "1#2" stays; DebugActivity
    // must go for app_start but stay for page_view; app_debug and an unknown action must go.
    val kept = sessionProcess.filterRows(Iterator(
      logRow("app_click", "com.app.HomeActivity", "/x", "1#2"), logRow("app_click", "com.app.HomeActivity", "/x", "12"),
      logRow("app_expose", "com.app.HomeActivity", "/x", "1#2"), logRow("page_view", "com.app.DebugActivity", "/x", ""),
      logRow("app_start", "com.app.DebugActivity", "/x", ""), logRow("app_start", "com.app.OtherActivity", "/x", ""),
      logRow("app_debug", "com.app.HomeActivity", "/x", ""), logRow("unknown", "com.app.HomeActivity", "/x", "")))
      .map(r => r.getAs[String]("action") + ":" + r.getAs[String]("class_name")).toList
    assertEquals(List("app_click:com.app.HomeActivity", "app_expose:com.app.HomeActivity",
      "page_view:com.app.DebugActivity", "app_start:com.app.OtherActivity"), kept)
  }

  @Test def processColumnsSplitsTagAndLooksUpMenuCode(): Unit = {
    // The tag splits on '#': menu 12, action 34, position 5, label value cut from 300 to 250
    // characters, label class, two module classes, and the eighth piece is ignored. Page views
    // take the menu from view_path even with a tag: /course/list gives 002 and /nowhere gives 0.
    val logs = sessionProcess.processColumns(Iterator(
      logRow("app_click", "c", "/x", "12#34#5#" + "L" * 300 + "#c#m1#m2#extra", "WiFi"),
      logRow("page_view", "c", "/course/list", "", "4g"),
      logRow("page_view", "c", "/nowhere", "1234#a", "edge"))).toList
    val click = logs.head
    assertEquals(("ACTION_CLICK", "12", "34", "5", 250, "c", "m1", "m2", "WIFI", "2026-12-01 10:00:00"),
      (click.action_type, click.menu_code, click.action_code, click.position, click.label_value.length, click.label_class,
        click.module_class1, click.module_class2, click.net_type, click.date_time))
    assertEquals(List(("002", "4G"), ("0", "OTHER")), logs.tail.map(l => (l.menu_code, l.net_type)))
  }

  @Test def separatorOnlyTagIsProcessed(): Unit = {
    // In Scala "#".split("#") is an empty array, so every tag field must come out empty without an
    // index error.
    val row = logRow("app_click", "c", "/x", "#")
    assertEquals(("", ""), SessionProcessArgs().processColumns(Iterator(row)).map(t => (t._10, t._11)).next())
    // Heart falls back to the tag itself when no view_path matches an empty menu_code
    assertEquals(("#", ""), SessionProcessHeart().processColumns(Iterator(row)).map(t => (t._10, t._11)).next())
  }

  @Test def computeSessionIdNumbersRowsInTimeOrderInEveryJob(): Unit = {
    val spark = sessionProcess.sparkSession
    import spark.implicits._
    val t = 1796119200000L
    val late = t + MyConfigSession.SESSION_GAP + 1
    // a group as a shuffle may hand it on: c (late, after b at the same time), b (late, after a's gap), a
    val rows = Seq(log("p", "", "c", "", late), log("p", "", "b", "", late), log("p", "", "a", "", t)).toDF()
      .withColumn("refer_created", when($"mobile" === "b", t.toString).otherwise($"created_time")).collect().toList
    // a opens p0; b is SESSION_GAP + 1 ms after a, so it opens p1; c has b's time, so it stays in
    // p1. Results are sorted because each job may emit rows in its own order.
    val expected = List("a,p0", "b,p1", "c,p1")
    assertEquals(expected, sessionProcess.computeSessionId(("p", rows)).map(l => l.mobile + "," + l.pseudo_session).toList.sorted)
    // The Args and Heart jobs return tuples, with mobile in _3 and the session id in _1.
    assertEquals(expected, SessionProcessArgs().computeSessionId(("p", rows)).map(l => l._3 + "," + l._1).toList.sorted)
    assertEquals(expected, SessionProcessHeart().computeSessionId(("p", rows)).map(l => l._3 + "," + l._1).toList.sorted)
  }

  @Test def computeSessionIdStartsANewSuffixAfterTheGap(): Unit = {
    val spark = sessionProcess.sparkSession
    import spark.implicits._
    val t = 1796119200000L
    val gap = MyConfigSession.SESSION_GAP
    val df = Seq(log("p", "", "", "", t), log("p", "", "", "", t + gap), log("p", "", "", "", t + 2 * gap + 1),
      log("p", "", "", "", t + 2 * gap + 2), log("q", "", "", "", t)).toDF()
    // Rows exactly SESSION_GAP (1,800,000 ms) apart stay in p0; t + 2*gap + 1 is gap + 1 after its
    // predecessor, so it opens p1 and the row 1 ms later joins it; q numbers from 0 on its own.
    assertEquals(Seq("p0", "p0", "p1", "p1", "q0"), sessionProcess.getSessionId(df, sessionProcess)
      .orderBy("session_id", "created_time").collect().map(_.getAs[String]("session_id")).toSeq)
  }

  @Test def matchUserIdKeepsOrMatchesByMobileThenDeviceToken(): Unit = {
    val spark = sessionProcess.sparkSession
    import spark.implicits._
    val df = Seq(log("s1", "1001", "", "", 1L), log("s2", "", "13800000002", "tok-x", 2L), log("s3", "0", "", "tok-c", 3L),
      log("s4", "abcdefghijklmnopqrstuvwx", "13800000009", "tok-none", 4L)).toDF().withColumnRenamed("pseudo_session", "session_id")
    // s1 keeps 1001; s2's empty id is matched by mobile to 1002; s3's '0' is matched by device
    // token to 1003; s4's 24-letter id, unknown mobile and unknown token end at 0.
    val matched = sessionProcess.matchUserId(df, sessionProcess.sparkSession, day)
    // The column count guards against the regex selections dropping or duplicating columns across
    // the joins.
    assertEquals(26, matched.columns.length)
    assertEquals(Seq("s1,1001,1001,m", "s2,1002,1002,m", "s3,1003,1003,m", "s4,0,0,m"),
      matched.select("session_id", "user_id", "user_id_int", "module_class1").orderBy("session_id").collect().map(_.mkString(",")).toSeq)
  }
}
