/*
 * Runs the four jobs that aggregate one day of dw_fact_log_session, each through the Driver,
 * against a partition seeded here under a day of its own, so the sample day's rows stay out of the
 * results. Each test reads the target partition back, cuts the trailing created_day value off
 * every row, and checks the job record's status and count against the rows expected.
 */
package com.session

import com.session.TestWarehouse._
import com.utils.Driver
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object SessionTableJobsTest {
  val sessionDay = "2026-11-30"

  /** a dw_fact_log_session partition of its own: s0 (user 7) changes net type on its last view */
  @BeforeClass def setUp(): Unit = {
    seed()
    // s0 has views at 1000, 4000 and 9000, with a click and an expose between them; s1 has one
    // view, a click with menu '' and a start with menu '0'.
    sparkSession.sql(
      s"""insert overwrite table pica_dw.dw_fact_log_session partition(created_day='$sessionDay')
         |select '',session_id,user_id,user_id_int,'',device_token,'',view_class,view_path,action_type,'',menu_code,'','','','',
         |module_class1,module_class2,'1.0','android','X','M','',net_type,created_time,'' from values
         |('s0','7',7,'tok','A','/a','ACTION_VIEW','011','','','WIFI','1000'),
         |('s0','7',7,'tok','A','/a','ACTION_CLICK','011','m1','x','WIFI','1500'),
         |('s0','7',7,'tok','B','/b','ACTION_VIEW','012','','','WIFI','4000'),
         |('s0','7',7,'tok','B','/b','ACTION_EXPOSE','012','m1','x','WIFI','4200'),
         |('s0','7',7,'tok','C','/c','ACTION_VIEW','013','','','4G','9000'),
         |('s1','8',8,'tok8','A','/a','ACTION_VIEW','011','','','WIFI','2000'),
         |('s1','8',8,'tok8','A','/a','ACTION_CLICK','','','','WIFI','2100'),
         |('s1','8',8,'tok8','A','/a','ACTION_START','0','','','WIFI','2200')
         |as t(session_id,user_id,user_id_int,device_token,view_class,view_path,action_type,menu_code,module_class1,
         |module_class2,net_type,created_time)""".stripMargin)
  }
}

/**
  * The four jobs that read a day of dw_fact_log_session, started through the Driver.
  */
class SessionTableJobsTest {
  import SessionTableJobsTest.sessionDay

  private def table(name: String, orderBy: String): Seq[String] =
    rows(s"select * from $name where created_day='$sessionDay' order by $orderBy").map(_.stripSuffix("," + sessionDay))

  @Test def pathNumbersPageViewsWithReferAndStayTime(): Unit = {
    Driver.main(Array("SessionProcessPath", sessionDay))
    // Only ACTION_VIEW rows: s0 stays 4000-1000 = 3000, then 9000-4000 = 5000, then 0 on its last
    // step; s1's single view has stay 0 and empty refers.
    assertEquals(Seq(
      "s0,7,7,1,011,A,/a,,,,3000,1000,", "s0,7,7,2,012,B,/b,011,A,/a,5000,4000,", "s0,7,7,3,013,C,/c,012,B,/b,0,9000,",
      "s1,8,8,1,011,A,/a,,,,0,2000,"), table("pica_dw.dw_fact_log_session_path", "session_id,step_id"))
    assertEquals(("1", 4L, null), lastRecord("pica_dw.dw_fact_log_session_path", sessionDay))
  }

  @Test def menuCalcCountsAndTimesPerMenu(): Unit = {
    Driver.main(Array("SessionMenuCalc", sessionDay))
    // s0's menu 011 has the view at 1000 and the click at 1500, giving 2 and 500; s1's '' and '0'
    // rows are left out, leaving one 011 row.
    assertEquals(Seq("s0,7,7,011,2,1000,1500,500", "s0,7,7,012,2,4000,4200,200", "s0,7,7,013,1,9000,9000,0",
      "s1,8,8,011,1,2000,2000,0"), table("pica_dw.dw_fact_log_session_menu_calc", "session_id,menu_code"))
    assertEquals(("1", 4L, null), lastRecord("pica_dw.dw_fact_log_session_menu_calc", sessionDay))
  }

  @Test def prefCountsClicksAndExposuresPerModule(): Unit = {
    Driver.main(Array("SessionProcessPref", sessionDay))
    // Only s0's click and expose carry a module, both user 7, m1 and x, so one row with one click
    // and one expose.
    assertEquals(Seq("7,7,m1,x,1,1"), table("pica_dw.dw_fact_log_sesson_pref", "user_id"))
    assertEquals(("1", 1L, null), lastRecord("pica_dw.dw_fact_log_sesson_pref", sessionDay))
  }

  @Test def termGivesOneRowPerSessionAndTerminal(): Unit = {
    Driver.main(Array("SessionProcessTerm", sessionDay))
    // s0 splits by net type: the 4G view at 9000 alone, and four WIFI rows from 1000 to 4200; s1's
    // three rows share one terminal.
    assertEquals(Seq("s0,7,7,tok,android,X,M,1.0,4G,9000,9000,1", "s0,7,7,tok,android,X,M,1.0,WIFI,1000,4200,4",
      "s1,8,8,tok8,android,X,M,1.0,WIFI,2000,2200,3"), table("pica_dw.dw_fact_log_sesson_term", "session_id,net_type"))
    assertEquals(("1", 3L, null), lastRecord("pica_dw.dw_fact_log_sesson_term", sessionDay))
  }
}
