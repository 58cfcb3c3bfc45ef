CREATE TABLE IF NOT EXISTS wcs_agv_task_info (
  id INT NOT NULL AUTO_INCREMENT,
  agv_code VARCHAR(64) DEFAULT NULL,
  task_code VARCHAR(64) DEFAULT NULL,
  task_type INT DEFAULT NULL,
  tray_code VARCHAR(255) DEFAULT NULL,
  state VARCHAR(16) DEFAULT NULL,
  error_code VARCHAR(500) DEFAULT NULL,
  task_status INT DEFAULT NULL,
  start VARCHAR(64) DEFAULT NULL,
  start_level VARCHAR(16) DEFAULT NULL,
  end VARCHAR(64) DEFAULT NULL,
  end_level VARCHAR(16) DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  wcs_base_task_info_id VARCHAR(500) DEFAULT '',
  wcs_base_task_info_task_code VARCHAR(64) DEFAULT NULL,
  location_start_code VARCHAR(64) DEFAULT NULL,
  location_end_code VARCHAR(64) DEFAULT NULL,
  is_execute INT DEFAULT 0,
  agv_task_type INT DEFAULT 0,
  agv_id VARCHAR(32) DEFAULT NULL,
  priority INT DEFAULT NULL,
  tunnel VARCHAR(64) DEFAULT NULL,
  get_put_type VARCHAR(16) DEFAULT NULL,
  pda_in_type INT DEFAULT NULL,
  msg VARCHAR(1000) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_wcs_agv_task_info_task_code (task_code),
  KEY idx_wcs_agv_task_info_create_time (create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='AGV任务';

-- history: his_id is the row key, id is the task id copied from wcs_agv_task_info
CREATE TABLE IF NOT EXISTS wcs_agv_task_info_his (
  his_id BIGINT NOT NULL AUTO_INCREMENT,
  id INT DEFAULT NULL,
  agv_code VARCHAR(64) DEFAULT NULL,
  task_code VARCHAR(64) DEFAULT NULL,
  task_type INT DEFAULT NULL,
  tray_code VARCHAR(255) DEFAULT NULL,
  state VARCHAR(16) DEFAULT NULL,
  error_code VARCHAR(500) DEFAULT NULL,
  task_status INT DEFAULT NULL,
  start VARCHAR(64) DEFAULT NULL,
  start_level VARCHAR(16) DEFAULT NULL,
  end VARCHAR(64) DEFAULT NULL,
  end_level VARCHAR(16) DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  wcs_base_task_info_id VARCHAR(500) DEFAULT NULL,
  wcs_base_task_info_task_code VARCHAR(64) DEFAULT NULL,
  location_start_code VARCHAR(64) DEFAULT NULL,
  location_end_code VARCHAR(64) DEFAULT NULL,
  is_execute INT DEFAULT NULL,
  agv_task_type INT DEFAULT NULL,
  agv_id VARCHAR(32) DEFAULT NULL,
  priority INT DEFAULT NULL,
  tunnel VARCHAR(64) DEFAULT NULL,
  get_put_type VARCHAR(16) DEFAULT NULL,
  pda_in_type INT DEFAULT NULL,
  msg VARCHAR(1000) DEFAULT NULL,
  PRIMARY KEY (his_id),
  KEY idx_wcs_agv_task_info_his_task_code (task_code),
  KEY idx_wcs_agv_task_info_his_create_time (create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='AGV任务历史';

-- shared by rcs WcsBaseLocation and wcs BaseLocation; plc_address = pick-up-done bit, allow_plc_address = allow bit (matched by location_row)
CREATE TABLE IF NOT EXISTS wcs_base_location (
  id BIGINT NOT NULL AUTO_INCREMENT,
  location_code VARCHAR(64) DEFAULT NULL,
  location_name VARCHAR(128) DEFAULT NULL,
  location_area_no VARCHAR(64) DEFAULT NULL,
  location_status INT DEFAULT 0,
  location_type BIGINT DEFAULT NULL,
  tunnel VARCHAR(64) DEFAULT NULL,
  location_row VARCHAR(64) DEFAULT NULL,
  location_layer VARCHAR(64) DEFAULT NULL,
  location_column VARCHAR(64) DEFAULT NULL,
  x_axis INT DEFAULT NULL,
  y_axis INT DEFAULT NULL,
  distance INT DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  lock_flag BIGINT DEFAULT 0,
  big_small_flag INT DEFAULT NULL,
  station_flag INT DEFAULT NULL,
  plc_address VARCHAR(32) DEFAULT NULL,
  allow_plc_address VARCHAR(32) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_wcs_base_location_code (location_code),
  KEY idx_wcs_base_location_row (location_row)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='wcs位置信息';

CREATE TABLE IF NOT EXISTS wcs_agv_status (
  id BIGINT NOT NULL AUTO_INCREMENT,
  code VARCHAR(64) DEFAULT NULL,
  power VARCHAR(32) DEFAULT NULL,
  beginlevel VARCHAR(32) DEFAULT NULL,
  endlevel VARCHAR(32) DEFAULT NULL,
  angle VARCHAR(32) DEFAULT NULL,
  x INT DEFAULT NULL,
  y INT DEFAULT NULL,
  fault VARCHAR(255) DEFAULT NULL,
  status VARCHAR(16) DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_wcs_agv_status_code_time (code, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='AGV状态记录';

CREATE TABLE IF NOT EXISTS point_to_point (
  id BIGINT NOT NULL AUTO_INCREMENT,
  start_station_no VARCHAR(64) DEFAULT NULL,
  end_station_no VARCHAR(64) DEFAULT NULL,
  inside_tray_node TEXT,
  tray_code VARCHAR(255) DEFAULT NULL,
  task_code VARCHAR(64) DEFAULT NULL,
  create_by VARCHAR(64) DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='两点纯搬运记录';

CREATE TABLE IF NOT EXISTS sys_dict_data (
  dict_code BIGINT NOT NULL AUTO_INCREMENT,
  dict_sort INT DEFAULT 0,
  dict_label VARCHAR(100) DEFAULT NULL,
  dict_value VARCHAR(100) DEFAULT NULL,
  dict_type VARCHAR(100) DEFAULT NULL,
  remark VARCHAR(500) DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  PRIMARY KEY (dict_code),
  KEY idx_sys_dict_data_type (dict_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='字典数据';

CREATE TABLE IF NOT EXISTS sys_parameter (
  id BIGINT NOT NULL AUTO_INCREMENT,
  param_key VARCHAR(100) NOT NULL,
  param_value VARCHAR(500) DEFAULT NULL,
  branch_id BIGINT DEFAULT NULL,
  remark VARCHAR(500) DEFAULT NULL,
  create_time DATETIME DEFAULT NULL,
  update_time DATETIME DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_sys_parameter_key_branch (param_key, branch_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='系统参数';

CREATE TABLE IF NOT EXISTS key_map_value (
  id BIGINT NOT NULL AUTO_INCREMENT,
  key_word TEXT,
  value_text LONGTEXT,
  create_time DATETIME DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='键值记录';

-- com.melrelia.wcs tables
CREATE TABLE IF NOT EXISTS base_station (
  id BIGINT NOT NULL AUTO_INCREMENT,
  station_no VARCHAR(64) NULL,
  station_code VARCHAR(64) NULL,
  station_num VARCHAR(64) NULL,
  station_area VARCHAR(64) NULL,
  check_area VARCHAR(64) NULL,
  station_type INT NULL,
  station_row VARCHAR(16) NULL,
  location_code VARCHAR(64) NULL,
  lock_flag INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 1,
  level VARCHAR(16) NULL,
  priority INT NULL,
  remark VARCHAR(255) NULL,
  task_code VARCHAR(64) NULL,
  PRIMARY KEY (id),
  KEY idx_base_station_no (station_no),
  KEY idx_base_station_code (station_code),
  KEY idx_base_station_location (location_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- wcs_base_location (BaseLocation) is created above (shared with rcs WcsBaseLocation)

CREATE TABLE IF NOT EXISTS base_container_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  box_id VARCHAR(64) NULL,
  task_id BIGINT NULL,
  location INT NOT NULL DEFAULT 1,
  start_position VARCHAR(64) NULL,
  tunnel VARCHAR(64) NULL,
  in_out_state VARCHAR(16) NULL,
  create_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_base_container_info_box (box_id),
  KEY idx_base_container_info_task (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ecs_plc_connect (
  id BIGINT NOT NULL AUTO_INCREMENT,
  ip VARCHAR(64) NULL,
  tunnel VARCHAR(64) NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wcs_base_in_task_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  task_code VARCHAR(64) NULL,
  box_id VARCHAR(64) NULL,
  status BIGINT NOT NULL DEFAULT 0,
  souce VARCHAR(64) NULL,
  dest VARCHAR(64) NULL,
  station_no VARCHAR(64) NULL,
  from_row INT NULL,
  form_column INT NULL,
  form_layer INT NULL,
  target_area_no VARCHAR(64) NULL,
  agv_scan_flag INT NOT NULL DEFAULT 0,
  product_code VARCHAR(64) NULL,
  upper_order_no VARCHAR(64) NULL,
  upper_order_line_id VARCHAR(64) NULL,
  create_by VARCHAR(64) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_wcs_base_in_task_code (task_code),
  KEY idx_wcs_base_in_task_box (box_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wcs_base_out_task_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  task_code VARCHAR(64) NULL,
  box_id VARCHAR(64) NULL,
  status BIGINT NOT NULL DEFAULT 0,
  souce VARCHAR(64) NULL,
  dest VARCHAR(64) NULL,
  station_no VARCHAR(64) NULL,
  target_area_no VARCHAR(64) NULL,
  wave_flag VARCHAR(64) NULL,
  product_name VARCHAR(128) NULL,
  create_by VARCHAR(64) NULL,
  create_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_wcs_base_out_task_code (task_code),
  KEY idx_wcs_base_out_task_box (box_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wcs_base_tunnel (
  id BIGINT NOT NULL AUTO_INCREMENT,
  tunnel_key VARCHAR(64) NULL,
  status INT NOT NULL DEFAULT 1,
  PRIMARY KEY (id),
  KEY idx_wcs_base_tunnel_key (tunnel_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wcs_base_station_tunnel (
  id BIGINT NOT NULL AUTO_INCREMENT,
  station_id BIGINT NULL,
  tunnel_id BIGINT NULL,
  link_type INT NULL,
  PRIMARY KEY (id),
  KEY idx_wcs_base_station_tunnel_tunnel (tunnel_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS base_container (
  id BIGINT NOT NULL AUTO_INCREMENT,
  container_code VARCHAR(64) NOT NULL,
  status INT NOT NULL DEFAULT 0,
  extend1 VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_base_container_code (container_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='容器';

CREATE TABLE IF NOT EXISTS base_goods (
  id BIGINT NOT NULL AUTO_INCREMENT,
  good_no VARCHAR(64) NULL,
  good_name VARCHAR(200) NULL,
  specifications VARCHAR(100) NULL,
  is_check_accept INT NOT NULL DEFAULT 1,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_base_goods_no (good_no),
  KEY idx_base_goods_spec (specifications)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='物料';

CREATE TABLE IF NOT EXISTS busin_in_order_s (
  id BIGINT NOT NULL AUTO_INCREMENT,
  order_no VARCHAR(64) NULL,
  order_status INT NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_busin_in_order_s_no (order_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='入库订单汇总';

CREATE TABLE IF NOT EXISTS busin_in_order_d (
  id BIGINT NOT NULL AUTO_INCREMENT,
  s_id BIGINT NULL,
  order_no VARCHAR(64) NULL,
  line_status INT NULL,
  machine_code VARCHAR(64) NULL,
  box_id VARCHAR(64) NULL,
  throw_flag INT NULL,
  group_code VARCHAR(64) NULL,
  agv_scan_flag INT NOT NULL DEFAULT 0,
  good_id BIGINT NULL,
  qty DECIMAL(18,4) NULL,
  batch_no VARCHAR(64) NULL,
  production_date DATETIME NULL,
  expired_date DATETIME NULL,
  consignor_id BIGINT NULL,
  quality_status VARCHAR(32) NULL,
  billing_status VARCHAR(32) NULL,
  reason VARCHAR(500) NULL,
  wheel_code VARCHAR(64) NULL,
  extend1 VARCHAR(100) NULL,
  remark VARCHAR(500) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_busin_in_order_d_s (s_id),
  KEY idx_busin_in_order_d_box (box_id),
  KEY idx_busin_in_order_d_machine (machine_code),
  KEY idx_busin_in_order_d_group (group_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='入库订单明细';

CREATE TABLE IF NOT EXISTS busin_in_receiving_s (
  id BIGINT NOT NULL AUTO_INCREMENT,
  order_no VARCHAR(64) NULL,
  upper_order_no VARCHAR(64) NULL,
  order_status INT NULL,
  send_back INT NOT NULL DEFAULT 0,
  create_by VARCHAR(64) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_busin_in_receiving_s_no (order_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='收货单汇总';

CREATE TABLE IF NOT EXISTS busin_in_receiving_d (
  id BIGINT NOT NULL AUTO_INCREMENT,
  s_id BIGINT NULL,
  order_no VARCHAR(64) NULL,
  line_id VARCHAR(64) NULL,
  upper_order_no VARCHAR(64) NULL,
  upper_line_id VARCHAR(64) NULL,
  line_status INT NULL,
  good_id BIGINT NULL,
  box_id VARCHAR(64) NULL,
  qty DECIMAL(18,4) NULL,
  batch_no VARCHAR(64) NULL,
  production_date DATETIME NULL,
  expired_date DATETIME NULL,
  consignor_id BIGINT NULL,
  quality_status VARCHAR(32) NULL,
  people_choose_is_check VARCHAR(16) NULL,
  billing_status VARCHAR(32) NULL,
  reason VARCHAR(500) NULL,
  wheel_code VARCHAR(64) NULL,
  remark VARCHAR(500) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_busin_in_receiving_d_s (s_id),
  KEY idx_busin_in_receiving_d_no_line (order_no, line_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='收货单明细';

CREATE TABLE IF NOT EXISTS busin_in_shelf_d (
  id BIGINT NOT NULL AUTO_INCREMENT,
  order_no VARCHAR(64) NULL,
  good_id BIGINT NULL,
  box_id VARCHAR(64) NULL,
  container_id BIGINT NULL,
  batch_id BIGINT NULL,
  batch_no VARCHAR(64) NULL,
  location_id BIGINT NULL,
  qty DECIMAL(18,4) NULL,
  production_date DATETIME NULL,
  expired_date DATETIME NULL,
  consignor_id BIGINT NULL,
  quality_status VARCHAR(32) NULL,
  create_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_busin_in_shelf_d_box (box_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='上架明细';

CREATE TABLE IF NOT EXISTS stock_lot (
  id BIGINT NOT NULL AUTO_INCREMENT,
  box_id VARCHAR(64) NULL,
  container_id BIGINT NULL,
  good_id BIGINT NULL,
  batch_id BIGINT NULL,
  location_id BIGINT NULL,
  qty DECIMAL(18,4) NULL,
  stock_status INT NOT NULL DEFAULT 0,
  consignor_id BIGINT NULL,
  quality_status VARCHAR(32) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_stock_lot_box (box_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='WMS库存';

CREATE TABLE IF NOT EXISTS sys_batch (
  id BIGINT NOT NULL AUTO_INCREMENT,
  batch_no VARCHAR(64) NULL,
  good_id BIGINT NULL,
  consignor_id BIGINT NULL,
  branch_id BIGINT NULL,
  production_date DATETIME NULL,
  expired_date DATETIME NULL,
  create_time DATETIME NULL,
  PRIMARY KEY (id),
  KEY idx_sys_batch_no_good (batch_no, good_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='批次';

CREATE TABLE IF NOT EXISTS sys_seq_mana (
  id BIGINT NOT NULL AUTO_INCREMENT,
  seq_prefix VARCHAR(32) NOT NULL,
  seq_type INT NOT NULL,
  branch_id BIGINT NOT NULL DEFAULT 0,
  seq_date VARCHAR(8) NOT NULL,
  current_value BIGINT NOT NULL DEFAULT 0,
  create_by VARCHAR(64) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(64) NULL,
  update_time DATETIME NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_sys_seq_mana (seq_prefix, seq_type, branch_id, seq_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='编码流水号';
