-- Tables of the JPD clients. Plain SQL for PostgreSQL and H2 2.x, statements separated by semicolons.

-- The JPDs, the home JPD among them (its jpd_id is the cluster property local.jpd_id)
CREATE TABLE mc_jpd (
    jpd_id BIGINT NOT NULL PRIMARY KEY,
    jpd_url VARCHAR(1024) NOT NULL UNIQUE,
    jpd_hash VARCHAR(255)
);

-- The services of each JPD, at most one of each type
CREATE TABLE mc_jpd_service (
    jpd_id BIGINT NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    service_type VARCHAR(32) NOT NULL,
    service_id VARCHAR(255) NOT NULL,
    version VARCHAR(64) NOT NULL,
    PRIMARY KEY (jpd_id, service_type)
);

-- The token of each service of each JPD base URL (JWTs of a few KB)
CREATE TABLE mc_jpd_token (
    jpd_base_url VARCHAR(1024) NOT NULL,
    service_type VARCHAR(32) NOT NULL,
    token_value VARCHAR(16384) NOT NULL,
    PRIMARY KEY (jpd_base_url, service_type)
);

-- The proxy of calls to remote JPDs: at most one row, whose proxy_id is 1
CREATE TABLE mc_proxy (
    proxy_id INTEGER NOT NULL PRIMARY KEY CHECK (proxy_id = 1),
    host VARCHAR(255) NOT NULL,
    port INTEGER,
    username VARCHAR(255),
    password VARCHAR(1024)
);

-- Key/value settings of the cluster, among them local.jpd_id
CREATE TABLE mc_cluster_property (
    prop_key VARCHAR(255) NOT NULL PRIMARY KEY,
    prop_value VARCHAR(4096)
);
