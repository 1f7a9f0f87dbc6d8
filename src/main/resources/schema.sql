CREATE TABLE IF NOT EXISTS base_user (
    id VARCHAR(50) PRIMARY KEY,
    account VARCHAR(100),
    real_name VARCHAR(100),
    code VARCHAR(50),
    mobile_phone VARCHAR(30),
    tele_phone VARCHAR(30),
    email VARCHAR(100),
    role_id VARCHAR(50),
    head_icon VARCHAR(200),
    gender INT,
    enabled_mark INT,
    delete_mark INT,
    sort_code BIGINT,
    secretkey VARCHAR(50),
    is_administrator INT,
    description VARCHAR(500),
    organize_id VARCHAR(50),
    password VARCHAR(100),
    unlock_time TIMESTAMP,
    log_error_count INT,
    last_log_time TIMESTAMP,
    creator_time TIMESTAMP,
    last_modify_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS base_organize (
    id VARCHAR(50) PRIMARY KEY,
    parent_id VARCHAR(50),
    en_code VARCHAR(100),
    full_name VARCHAR(100),
    category VARCHAR(50),
    enabled_mark INT,
    delete_mark INT,
    sort_code BIGINT,
    property_json VARCHAR(2000),
    organize_id VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS base_role (
    id VARCHAR(50) PRIMARY KEY,
    en_code VARCHAR(100),
    full_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS base_sys_config (
    id VARCHAR(50) PRIMARY KEY,
    key_name VARCHAR(100),
    key_value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS base_sms_template (
    id VARCHAR(50) PRIMARY KEY,
    en_code VARCHAR(100),
    content VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS base_syn_third_info (
    id VARCHAR(50) PRIMARY KEY,
    third_type VARCHAR(10),
    data_type VARCHAR(10),
    system_object_id VARCHAR(50),
    third_object_id VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS base_log (
    id VARCHAR(50) PRIMARY KEY,
    user_id VARCHAR(50),
    user_name VARCHAR(200),
    abstracts VARCHAR(500),
    tenant_id VARCHAR(50),
    login_mark INT,
    login_type INT,
    use_time BIGINT,
    creator_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS oauth_client_details (
    client_id VARCHAR(256) PRIMARY KEY,
    resource_ids VARCHAR(256),
    client_secret VARCHAR(256),
    scope VARCHAR(256),
    authorized_grant_types VARCHAR(256),
    web_server_redirect_uri VARCHAR(256),
    authorities VARCHAR(256),
    access_token_validity INT,
    refresh_token_validity INT,
    additional_information VARCHAR(4096),
    autoapprove VARCHAR(256)
);
