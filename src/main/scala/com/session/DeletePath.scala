package com.session

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

/**
  * 删除目录（HDFS 或本地，按路径的 scheme 选择 FileSystem），配合 MyPredef 的隐式转换使用
  */
class DeletePath(path: String) {

  /** 目录存在则递归删除，返回是否删除 */
  def delete(): Boolean = {
    val hdfsPath = new Path(path)
    val fs = hdfsPath.getFileSystem(new Configuration())
    fs.exists(hdfsPath) && fs.delete(hdfsPath, true)
  }
}
