-- Seed of the example tenant t1's database (stand-in data for stubs/tenants.properties).
-- Runs at every new connection (H2 INIT), so rows are only added when missing.
INSERT IGNORE INTO base_organize (id, parent_id, en_code, full_name, category, enabled_mark, delete_mark, sort_code, property_json, organize_id) VALUES
('1', '-1', 'T1', '租户公司', 'company', 1, 0, 0, '{}', '1'),
('2', '1', 'T1OPS', '运营部', 'department', 1, 0, 1, '{}', '1');
INSERT IGNORE INTO base_user (id, account, real_name, mobile_phone, gender, enabled_mark, delete_mark, sort_code, secretkey, is_administrator, organize_id, password, log_error_count) VALUES
('T1U1', '13900000009', '租户用户', '13900000009', 1, 1, 0, 0, 'tkey', 0, '2', 'b97a42b360d3092e3101fccfbe633af7', 0);
INSERT IGNORE INTO base_syn_third_info (id, third_type, data_type, system_object_id, third_object_id) VALUES
('1', '2', '2', 'T1U1', 'union-tenant');
INSERT IGNORE INTO base_sys_config (id, key_name, key_value) VALUES
('1', 'enableVerificationCode', '1'),
('2', 'verificationCodeNumber', '6'),
('3', 'lockType', '2'),
('4', 'lockTime', '10'),
('5', 'passwordErrorsNumber', '3'),
('6', 'singleLogin', '2'),
('7', 'defaultPassword', '123456'),
('8', 'forceChangeDefaultPassword', '1'),
('12', 'dingCom', '[{"corpId":"dingcorp1","agentId":"1001","appId":"dingapp1","clientId":"dingclient1","clientSecrent":"dingsecret1"}]');
