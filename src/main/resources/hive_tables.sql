-- Hive 源表与目标表（均按 created_day 分区的为天分区，yyyy-MM-dd）
CREATE DATABASE IF NOT EXISTS pica_log;
CREATE DATABASE IF NOT EXISTS pica_dw;
CREATE DATABASE IF NOT EXISTS pica_ds;

CREATE TABLE IF NOT EXISTS pica_log.app_trace_log (
  pseudo_session string, doctor_id string, mobile string, device_token string, user_token_tourist string,
  class_name string, view_path string, action string, component_tag string, app_version string,
  device_type string, device_brand string, device_model string, network_type string, created string
) PARTITIONED BY (created_day string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_dim_log_action (action_type string, action_category string, is_valid string);
CREATE TABLE IF NOT EXISTS pica_dw.dw_dim_log_class_name (class_name string, is_valid string);
CREATE TABLE IF NOT EXISTS pica_dw.dw_dim_log_menu_code (view_path string, menu_code string);
CREATE TABLE IF NOT EXISTS pica_ds.pica_doctor (id int, mobile_phone string, delete_flag int, creat_time string);
CREATE TABLE IF NOT EXISTS pica_ds.pica_equipment_info (user_id string, device_token string, delete_flag int, modify_time string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_fact_log_session (
  id string, session_id string, user_id string, user_id_int int, mobile string, device_token string, user_token string,
  view_class string, view_path string, action_type string, component_tag string, menu_code string, action_code string,
  position string, label_value string, label_class string, module_class1 string, module_class2 string,
  app_version string, device_type string, device_brand string, device_model string, device_system string,
  net_type string, created_time string, date_time string
) PARTITIONED BY (created_day string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_fact_log_session_heart (
  session_id string, user_id int, mobile string, device_token string, user_token string, app_version string,
  device_type string, device_brand string, device_model string, date_time string
) PARTITIONED BY (created_day string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_fact_log_session_path (
  session_id string, user_id string, user_id_int int, step_id int, menu_code string, view_class string, view_path string,
  refer_menu_code string, refer_view_class string, refer_view_path string, stay_time bigint, created_time string,
  date_time string
) PARTITIONED BY (created_day string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_fact_log_session_menu_calc (
  session_id string, user_id string, user_id_int int, menu_code string, action_count bigint, begin_time string,
  end_time string, menu_time bigint
) PARTITIONED BY (created_day string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_fact_log_sesson_pref (
  user_id string, user_id_int int, module_class1 string, module_class2 string, click_count bigint, expose_count bigint
) PARTITIONED BY (created_day string);

CREATE TABLE IF NOT EXISTS pica_dw.dw_fact_log_sesson_term (
  session_id string, user_id string, user_id_int int, device_token string, device_type string, device_brand string,
  device_model string, app_version string, net_type string, begin_time string, end_time string, action_count bigint
) PARTITIONED BY (created_day string);
