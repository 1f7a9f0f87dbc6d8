-- 组织、角色
INSERT INTO base_organize (id, parent_id, en_code, full_name, category, enabled_mark, delete_mark, sort_code, property_json, organize_id) VALUES
('1', '-1', 'ZENRELIX', '示例公司', 'company', 1, 0, 0, '{}', '1'),
('2', '1', 'RD', '研发部', 'department', 1, 0, 1, '{}', '1');
INSERT INTO base_role (id, en_code, full_name) VALUES ('1', 'SimpleUser', '普通用户');

-- 用户：admin 密码 md5(admin123)，user01 为默认密码 md5(123456)
INSERT INTO base_user (id, account, real_name, mobile_phone, role_id, gender, enabled_mark, delete_mark, sort_code, secretkey, is_administrator, organize_id, password, log_error_count) VALUES
('10001', 'admin', '管理员', '13800000001', NULL, 1, 1, 0, 0, 'adminkey', 1, '2', 'efae45e04473bad9b12822c4c06746b1', 0),
('10002', 'user01', '张三', '13800000002', '1', 1, 1, 0, 1, 'user01key', 0, '2', 'c75387e80209087062b2e3169fb68aaf', 0);

-- 第三方绑定：钉钉 unionId、企业微信 userid
INSERT INTO base_syn_third_info (id, third_type, data_type, system_object_id, third_object_id) VALUES
('1', '2', '2', '10002', 'union-user01'),
('2', '1', '2', '10002', 'wecom-user01');

INSERT INTO base_sms_template (id, en_code, content) VALUES ('1', 'SmsCode', '您的验证码为{code}，5分钟内有效');

INSERT INTO base_sys_config (id, key_name, key_value) VALUES
('1', 'enableVerificationCode', '0'),
('2', 'verificationCodeNumber', '4'),
('3', 'lockType', '2'),
('4', 'lockTime', '10'),
('5', 'passwordErrorsNumber', '3'),
('6', 'singleLogin', '2'),
('7', 'defaultPassword', '123456'),
('8', 'forceChangeDefaultPassword', '1'),
('9', 'enableAutoRegister', '1'),
('10', 'sysComputerUrl', 'http://localhost:8080/index'),
('11', 'sysMobileUrl', 'http://localhost:8081/app/index'),
('12', 'dingCom', '[{"corpId":"dingcorp1","agentId":"1001","appId":"dingapp1","clientId":"dingclient1","clientSecrent":"dingsecret1","dingComputerUrl":"http://localhost:8080/ding","dingMobileUrl":"http://localhost:8081/ding"}]'),
('13', 'qyhCom', '[{"qyhCorpId":"wwcorp1","qyhAgentId":"1000002","qyhAgentSecret":"wwsecret1"}]'),
('14', 'wxMiniapp', '[{"appid":"wxapp1","secret":"wxsecret1"}]'),
('15', 'socialsLogin', '[{"enname":"dingtalk","name":"钉钉","enabled":"1","url":"http://localhost:18090/ding/login"},{"enname":"wechat_enterprise","name":"企业微信","enabled":"0","url":"http://localhost:18090/wecom/login"}]');

-- OAuth2 客户端 admin，密钥 123456（保存其 MD5）
INSERT INTO oauth_client_details (client_id, client_secret, scope, authorized_grant_types, access_token_validity, refresh_token_validity, autoapprove) VALUES
('admin', 'e10adc3949ba59abbe56e057f20f883e', 'all', 'password,refresh_token,client_credentials,authorization_code,implicit,SmsCode,WeCom,DingTalk,DingTalkH5,WxMiniapp,CasLogin,AccountPassword', 7200, 86400, 'true');
