-- MySQL: 任务运行记录（status '0' 开始，'1' 成功，'2' 异常）
CREATE DATABASE IF NOT EXISTS pica_job DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS pica_job.schedule_job_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  job_id INT,
  job_name VARCHAR(128),
  job_type VARCHAR(8),
  job_scn VARCHAR(32),
  status VARCHAR(2),
  start_time DATETIME,
  end_time DATETIME,
  data_count BIGINT,
  exception TEXT
);
