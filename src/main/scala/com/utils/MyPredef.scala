/*
 * Lets a plain String path be used wherever a DeletePath is expected, through an implicit
 * conversion; main only prints a fixed tag list joined by commas.
 */
package com.utils

import com.session.DeletePath

object MyPredef {

  /**
    * 隐式转换删除HDFS目录
    *
    * @param path
    * @return DeletePath
    */
  implicit def deleteHdfs(path: String): DeletePath = new DeletePath(path)

  def main(args: Array[String]): Unit = {
    val tagArr = Array[String]("menu_code", "action_code", "position", "label_value", "label_class", "module_class1",
      "module_class2", "tag8", "tag9", "tag10");
    println(tagArr.mkString(","))
    println(tagArr.mkString(","))
  }
}
