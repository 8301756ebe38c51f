/*
 * Starts each session job the way it is launched on the sample day and checks the rows written
 * plus the job record left behind. The warehouse is seeded once before the class; tables are read
 * back through rows and the record through lastRecord. Other tests capture standard output to
 * check the Driver's program listing and the MyPredef tag header, and use the implicit
 * string-to-DeletePath conversion on a temporary folder.
 */
package com.session

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files

import com.session.TestWarehouse._
import com.utils.{Driver, MyPredef}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object SessionJobsTest {
  @BeforeClass def setUp(): Unit = seed()
}

/**
  * Each job started as the Driver (or spark-submit --class) starts it, on the sample day, checking the
  * rows it wrote and its record in pica_job.schedule_job_record.
  */
class SessionJobsTest {

  @Test def sessionProcessWritesSessionsAndRecord(): Unit = {
    // Ten rows in created_time order; pseudo-session ps-a is split into ps-a0 and ps-a1 by the
    // gap, and ps-d0 had no match, so its user ids are 0.
    Driver.main(Array("SessionProcess", day))
    assertEquals(Seq(
      "ps-a0,1001,1001,ACTION_VIEW,001,,", "ps-a0,1001,1001,ACTION_CLICK,001,mod1,sub1",
      "ps-a0,1001,1001,ACTION_EXPOSE,001,mod1,sub2", "ps-a0,1001,1001,ACTION_VIEW,002,,",
      "ps-b0,1002,1002,ACTION_VIEW,001,,", "ps-b0,1002,1002,ACTION_CLICK,002,mod2,",
      "ps-b0,1002,1002,ACTION_START,,,", "ps-c0,1003,1003,ACTION_VIEW,002,,",
      "ps-d0,0,0,ACTION_VIEW,0,,", "ps-a1,1001,1001,ACTION_VIEW,003,,"),
      rows(s"select session_id,user_id,user_id_int,action_type,menu_code,module_class1,module_class2 " +
        s"from pica_dw.dw_fact_log_session where created_day='$day' order by created_time"))
    // Status '1', data_count 10 matching the rows above, and no exception text.
    assertEquals(("1", 10L, null), lastRecord("pica_dw.dw_fact_log_session", day))
  }

  @Test def sessionProcessArgsFillsTheSameTable(): Unit = {
    SessionProcessArgs.main(Array(day))
    // Same table and sessions, but module_class1 is empty in every row, so its length sums to 0
    // per session.
    assertEquals(Seq("ps-a0,1001,4,0", "ps-a1,1001,1,0", "ps-b0,1002,3,0", "ps-c0,1003,1,0", "ps-d0,0,1,0"),
      rows(s"select session_id,user_id,count(1),sum(length(module_class1)) from pica_dw.dw_fact_log_session " +
        s"where created_day='$day' group by session_id,user_id order by session_id"))
    assertEquals(("1", 10L, null), lastRecord("pica_dw.dw_fact_log_session", day))
  }

  @Test def sessionProcessHeartKeepsHeartbeats(): Unit = {
    Driver.main(Array("SessionProcessHeart", day))
    assertEquals(Seq("ps-a0,0,2026-12-01 10:01:30", "ps-a1,1001,2026-12-01 10:41:00", "ps-b0,0,2026-12-01 10:01:50",
      "ps-b0,1002,2026-12-01 10:02:00", "ps-c0,1003,2026-12-01 10:03:20", "ps-d0,0,2026-12-01 10:05:00"),
      rows(s"select session_id,user_id,date_time from pica_dw.dw_fact_log_session_heart where created_day='$day' " +
        "order by session_id,user_id"))
    assertEquals(("1", 11L, null), lastRecord("pica_dw.dw_fact_log_session_heart", day))
  }

  @Test def failedJobIsRecordedWithItsMessage(): Unit = {
    // A day containing a quote breaks the SQL the job runs, so the record must end at status '2'
    // with the parser's error in exception.
    SessionProcess.main(Array("x'"))
    val (status, _, exception) = lastRecord("pica_dw.dw_fact_log_session", "x'")
    assertEquals("2", status)
    assertTrue(exception, exception.contains("PARSE_SYNTAX_ERROR"))
  }

  /**
   * println goes through Console.out, so redirecting System.out alone would miss it; both point at
   * the buffer while run executes, and System.out is restored even if run throws.
   */
  private def stdout(run: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val old = System.out
    System.setOut(new PrintStream(out, true, "UTF-8"))
    try Console.withOut(System.out)(run) finally System.setOut(old)
    out.toString("UTF-8")
  }

  @Test def driverWithAnUnknownNameListsThePrograms(): Unit = {
    // An unknown program name makes the Driver print its programs with their descriptions instead
    // of throwing.
    val printed = stdout(Driver.main(Array("Nope")))
    assertTrue(printed, printed.contains("SessionProcessTerm: 传递日期参数--用户Session数据etl导入到dw_fact_log_sesson_term表"))
  }

  @Test def myPredefPrintsItsTags(): Unit =
    assertTrue(stdout(MyPredef.main(Array())).startsWith("menu_code,action_code,position,label_value"))

  @Test def myPredefDeletesAFolder(): Unit = {
    import MyPredef._
    val dir = Files.createTempDirectory("delete-path")
    Files.createFile(dir.resolve("part-0"))
    // delete returns true only when the folder existed and was removed together with its file; the
    // second call finds nothing and returns false.
    assertTrue(dir.toString.delete())
    assertFalse(Files.exists(dir))
    assertFalse(dir.toString.delete())
  }
}
