-- Sample rows for one day (2026-12-01, created 10:00 UTC on): four pseudo_sessions of the app log and
-- the dimension, doctor and equipment rows they match against, enough for every job to write rows.
-- ps-a: logged-in doctor 1001, a gap over 30 minutes before its last view, one heartbeat;
-- ps-b: matched by mobile (1002); ps-c: matched by device_token (1003); ps-d: no match ('0').
INSERT OVERWRITE TABLE pica_dw.dw_dim_log_action VALUES
  ('page_view', 'ACTION_VIEW', '1'), ('app_click', 'ACTION_CLICK', '1'), ('app_expose', 'ACTION_EXPOSE', '1'),
  ('heart_beat', 'ACTION_HEART', '0'), ('app_start', 'ACTION_START', '1'), ('app_debug', 'ACTION_DEBUG', '0');

INSERT OVERWRITE TABLE pica_dw.dw_dim_log_class_name VALUES
  ('com.app.HomeActivity', '1'), ('com.app.DebugActivity', '0');

INSERT OVERWRITE TABLE pica_dw.dw_dim_log_menu_code VALUES
  ('/home', '001'), ('/course', '002'), ('/mine', '003');

INSERT OVERWRITE TABLE pica_ds.pica_doctor VALUES
  (1001, '13800000001', 1, '2025-01-01 00:00:00'), (1002, '13800000002', 1, '2025-06-01 00:00:00'),
  (1003, '13800000003', 1, '2025-06-01 00:00:00');

INSERT OVERWRITE TABLE pica_ds.pica_equipment_info VALUES
  ('1003', 'tok-c', 1, '2026-11-20 08:00:00'), ('1009', 'tok-c', 1, '2026-10-01 08:00:00');

INSERT OVERWRITE TABLE pica_log.app_trace_log PARTITION (created_day = '2026-12-01') VALUES
  ('ps-a', '', '', 'tok-a', 'ut-a', 'com.app.HomeActivity', '/home/index', 'page_view', '', '5.1.0', 'android', 'Huawei', 'P40', 'WiFi', '1796119200000'),
  ('ps-a', '', '', '', 'ut-a', 'com.app.HomeActivity', '/home/index', 'app_click', '001#c1#1#banner#img#mod1#sub1', '5.1.0', 'android', 'Huawei', 'P40', 'WiFi', '1796119210000'),
  ('ps-a', '', '', '', 'ut-a', 'com.app.HomeActivity', '/home/index', 'app_expose', '001#e1#2#card#txt#mod1#sub2', '5.1.0', 'android', 'Huawei', 'P40', 'WiFi', '1796119220000'),
  ('ps-a', '', '', '', 'ut-a', 'com.app.CourseActivity', '/course/list', 'page_view', '', '5.1.0', 'android', 'Huawei', 'P40', 'WiFi', '1796119260000'),
  ('ps-a', '', '', '', 'ut-a', 'com.app.CourseActivity', '/course/list', 'heart_beat', '', '5.1.0', 'android', 'Huawei', 'P40', 'WiFi', '1796119290000'),
  ('ps-a', '1001', '', 'tok-a', 'ut-a', 'com.app.MineActivity', '/mine', 'page_view', '', '5.1.0', 'android', 'Huawei', 'P40', 'WiFi', '1796121660000'),
  ('ps-b', '', '', '', 'ut-b', 'com.app.HomeActivity', '/home/index', 'page_view', '', '5.0.2', 'ios', 'Apple', 'iPhone12', '4g', '1796119300000'),
  ('ps-b', '', '', '', 'ut-b', 'com.app.HomeActivity', '/home/index', 'app_click', '002#c2#1#menu#btn#mod2', '5.0.2', 'ios', 'Apple', 'iPhone12', '4g', '1796119310000'),
  ('ps-b', '', '13800000002', 'tok-b', 'ut-b', 'com.app.HomeActivity', '/home/index', 'app_start', '', '5.0.2', 'ios', 'Apple', 'iPhone12', '4g', '1796119320000'),
  ('ps-c', '', '', 'tok-c', 'ut-c', 'com.app.CourseActivity', '/course/detail', 'page_view', '', '5.1.0', 'android', 'Xiaomi', 'Mi10', '5G', '1796119400000'),
  ('ps-c', '', '', 'tok-c', 'ut-c', 'com.app.CourseActivity', '/course/detail', 'app_click', 'nohash', '5.1.0', 'android', 'Xiaomi', 'Mi10', '5G', '1796119410000'),
  ('ps-c', '', '', 'tok-c', 'ut-c', 'com.app.CourseActivity', '/course/detail', 'app_debug', '', '5.1.0', 'android', 'Xiaomi', 'Mi10', '5G', '1796119420000'),
  ('ps-d', '', '', 'tok-d', 'ut-d', 'com.app.OtherActivity', '/other', 'page_view', '', '4.9.0', 'android', 'Oppo', 'R17', 'unknown', '1796119500000'),
  ('ps-d', '', '', 'tok-d', 'ut-d', 'com.app.DebugActivity', '/other', 'app_start', '', '4.9.0', 'android', 'Oppo', 'R17', 'unknown', '1796119510000');
