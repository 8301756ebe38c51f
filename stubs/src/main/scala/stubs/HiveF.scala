package stubs

import org.apache.spark.sql.SparkSession

import scala.io.Source

/**
  * Stand-in for the cluster's `hive -f FILE...` (started by stubs/hive): runs the statements of each
  * SQL file in turn through a Hive-enabled local SparkSession and prints the rows they return, one
  * tab-separated line each. Statements end with ';' at the end of a line; '--' lines are comments.
  */
object HiveF {

  def main(args: Array[String]): Unit = {
    val sparkSession = SparkSession.builder().appName("hive -f").enableHiveSupport().getOrCreate()
    for (file <- args if file != "-f") {
      val source = Source.fromFile(file, "UTF-8")
      val text = try source.getLines().filterNot(_.trim.startsWith("--")).mkString("\n") finally source.close()
      for (statement <- text.split(";\\s*(\n|$)") if statement.trim.nonEmpty) {
        sparkSession.sql(statement).collect().foreach(row => println(row.mkString("\t")))
      }
    }
    sparkSession.stop()
  }
}
