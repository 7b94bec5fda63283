-- Schema of the MariaDB database `evrinex` (one file for every table the code reads or writes).
-- Load it as the DB root: mysql < conf/schema.sql
-- The programs connect as the project's DB user (-Ddb.user/-Ddb.pass), created once with:
--   CREATE USER IF NOT EXISTS 'evrinex'@'localhost' IDENTIFIED BY 'evrinex';
--   CREATE USER IF NOT EXISTS 'evrinex'@'127.0.0.1' IDENTIFIED BY 'evrinex';
--   GRANT ALL PRIVILEGES ON evrinex.* TO 'evrinex'@'localhost', 'evrinex'@'127.0.0.1';
-- Each part appends its tables in its own section; every statement is CREATE TABLE IF NOT EXISTS.
CREATE DATABASE IF NOT EXISTS evrinex CHARACTER SET utf8mb4;
USE evrinex;

-- --- infra ---
-- framework/persistence/MySQLObjectPersister: table = class simple name, columns = @PersistAttribute
-- names. Columns marked secure hold aes_encrypt() bytes when com.evrinex.persister.domain.encrypted=true,
-- hence VARBINARY/BLOB.

-- framework/security/User (UserAttributes). userid 0 from a new User gets the next AUTO_INCREMENT value.
-- User.register reads the name of the violated unique key (userName, emailAddress) from the error.
CREATE TABLE IF NOT EXISTS User (
  userid           INT NOT NULL AUTO_INCREMENT,
  uuid             VARCHAR(64),
  userName         VARBINARY(512),
  password         VARBINARY(512),
  emailAddress     VARBINARY(512),
  isDisabled       INT NOT NULL DEFAULT 0,
  createDateTime   DATETIME,
  xmlProfile       MEDIUMBLOB,
  securityQuestion VARBINARY(1024),
  securityAnswer   VARBINARY(1024),
  provider         VARCHAR(64),
  companyName      VARCHAR(255),
  companyId        VARCHAR(64),
  PRIMARY KEY (userid),
  UNIQUE KEY userName (userName),
  UNIQUE KEY emailAddress (emailAddress),
  KEY uuid (uuid),
  KEY companyId (companyId)
);

-- seek/common/transaction/model (TransactionAttributes): job-status log of TransactionManager
CREATE TABLE IF NOT EXISTS Transaction (
  JobID         VARCHAR(64) NOT NULL,
  CallerJobID   VARCHAR(64),
  UserID        VARCHAR(255),
  FeedID        VARCHAR(255),
  TimeStamp     DATETIME,
  JobActionType INT,
  JobStatusType INT,
  Message       TEXT,
  Version       VARCHAR(64),
  PRIMARY KEY (JobID),
  KEY UserID (UserID)
);

CREATE TABLE IF NOT EXISTS Task (
  JobID            VARCHAR(64),
  JobActionType    INT,
  JobStatusType    INT,
  IsLast           TINYINT(1),
  PartAtomLocation VARCHAR(1024),
  TimeStamp        DATETIME,
  Message          TEXT,
  KEY JobID (JobID)
);

-- one row per user: the user's latest job
CREATE TABLE IF NOT EXISTS LastJob (
  UserID        VARCHAR(255) NOT NULL,
  JobID         VARCHAR(64),
  JobActionType INT,
  PRIMARY KEY (UserID)
);

-- --- pipeline ---
-- search/metrics/persistence (INSERTs in conf/beans-pipeline.xml): every main table starts with startTime,
-- elapsedTime, status (BaseMetricsPersister); SearchQuery's generated id is the qid of its child rows.
-- metrics/dao and metrics/healer read Download, SearchQueryParam, SearchQueryMisc (uid, starttime).
CREATE TABLE IF NOT EXISTS SearchQuery (
  id          INT NOT NULL AUTO_INCREMENT,
  startTime   DATETIME,
  elapsedTime DOUBLE,
  status      VARCHAR(32),
  ip          VARCHAR(64),
  uid         VARCHAR(128),
  uuid        VARCHAR(128),
  referer     VARCHAR(1024),
  source      VARCHAR(255),
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS SearchQueryParam (
  qid               INT NOT NULL,
  keywords          VARCHAR(1024),
  category          VARCHAR(512),
  canonicalCategory VARCHAR(512),
  encoder           VARCHAR(32),
  KEY (qid)
);
CREATE TABLE IF NOT EXISTS SearchQueryMisc (
  qid           INT NOT NULL,
  startAt       INT,
  maxResults    INT,
  sortDir       VARCHAR(16),
  sortKey       VARCHAR(64),
  queryLanguage VARCHAR(16),
  cached        VARCHAR(16),
  hitsNum       INT,
  prodid        VARCHAR(32),
  KEY (qid)
);
CREATE TABLE IF NOT EXISTS SearchQueryFilter (
  qid  INT NOT NULL,
  name VARCHAR(255),
  term VARCHAR(1024),
  KEY (qid)
);
CREATE TABLE IF NOT EXISTS Download (
  id           INT NOT NULL AUTO_INCREMENT,
  startTime    DATETIME,
  elapsedTime  DOUBLE,
  status       VARCHAR(32),
  ip           VARCHAR(64),
  uid          VARCHAR(128),
  url          VARCHAR(2048),
  feedId       VARCHAR(512),
  entryId      VARCHAR(512),
  manufacturer VARCHAR(255),
  filetype     VARCHAR(64),
  mfd_id       VARCHAR(128),
  type         VARCHAR(64),
  PRIMARY KEY (id)
);
-- crawl / process / index metrics (ComponentInfoPersister; component is fixed per persister bean)
CREATE TABLE IF NOT EXISTS ComponentInfo (
  id            INT NOT NULL AUTO_INCREMENT,
  component     VARCHAR(32),
  startTime     DATETIME,
  elapsedTime   DOUBLE,
  status        VARCHAR(32),
  entriesNumber INT,
  info          TEXT,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS CategoryNormalization (
  id                INT NOT NULL AUTO_INCREMENT,
  startTime         DATETIME,
  elapsedTime       DOUBLE,
  status            VARCHAR(32),
  mappedTerm        VARCHAR(512),
  scheme            VARCHAR(255),
  canonicalCategory VARCHAR(512),
  reason            VARCHAR(1024),
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS AttributeNormalization (
  id                  INT NOT NULL AUTO_INCREMENT,
  startTime           DATETIME,
  elapsedTime         DOUBLE,
  status              VARCHAR(32),
  primitiveAttribute  VARCHAR(1024),
  normalizedAttribute VARCHAR(1024),
  reason              TEXT,
  PRIMARY KEY (id)
);

-- --- site ---
-- internalservices/contactme (webapps/contactme/WEB-INF/ContactMeInfoHolder.hbm.xml)
CREATE TABLE IF NOT EXISTS ContactMeInfoHolder (
  id           BIGINT NOT NULL AUTO_INCREMENT,
  contactMeXml TEXT,
  ipAddress    VARCHAR(255),
  contactTime  DATETIME,
  PRIMARY KEY (id),
  KEY ipAddress (ipAddress)
);

-- fingerprint/model (webapps/fingerprint/WEB-INF/Fingerprint.hbm.xml): Feed, Item and ItemComponent
-- extend Fingerprint (joined tables); a new version of an item keeps its guid, takes the next tag and
-- points at the previous version through parent_id.
CREATE TABLE IF NOT EXISTS Fingerprint (
  id          BIGINT NOT NULL AUTO_INCREMENT,
  guid        VARCHAR(255),
  tag         VARCHAR(255),
  title       VARCHAR(512),
  authors     VARCHAR(255),
  createdDate DATETIME,
  parent_id   BIGINT,
  PRIMARY KEY (id),
  KEY guid (guid)
);
CREATE TABLE IF NOT EXISTS Feed (
  id          BIGINT NOT NULL,
  feedId      VARCHAR(255),
  description TEXT,
  PRIMARY KEY (id),
  KEY feedId (feedId)
);
CREATE TABLE IF NOT EXISTS FingerprintCategory (
  id         BIGINT NOT NULL AUTO_INCREMENT,
  categoryId VARCHAR(255),
  term       VARCHAR(255),
  scheme     VARCHAR(255),
  label      VARCHAR(255),
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS FingerprintManufacturer (
  id   BIGINT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255),
  url  VARCHAR(512),
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS Item (
  id              BIGINT NOT NULL,
  sku             VARCHAR(1024),
  entryId         VARCHAR(255),
  description     TEXT,
  feed_id         BIGINT,
  family_id       BIGINT,
  category_id     BIGINT,
  manufacturer_id BIGINT,
  PRIMARY KEY (id),
  KEY entryId (entryId),
  KEY family_id (family_id)
);
CREATE TABLE IF NOT EXISTS ItemComponent (
  id                 BIGINT NOT NULL,
  uri                VARCHAR(512),
  metadataUri        VARCHAR(512),
  mimeType           VARCHAR(128),
  relationship       VARCHAR(64),
  application        VARCHAR(255),
  applicationVersion VARCHAR(255),
  size               INT,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS Item_ItemComponent (
  item_id          BIGINT NOT NULL,
  itemComponent_id BIGINT NOT NULL,
  PRIMARY KEY (item_id, itemComponent_id)
);

-- --- search ---
-- Taxonomy authoring tools (seek/common/taxonomy: util/TaxonomyExporter writes a script for these tables,
-- db/TaxonomyDb reads them to write the taxonomy XML, util/TaxonomyIdGenerator renumbers ids). The code
-- names the tables schema-qualified (Taxonomy.Category ...), so they live in the database `Taxonomy`.
CREATE DATABASE IF NOT EXISTS Taxonomy CHARACTER SET utf8mb4;
GRANT ALL PRIVILEGES ON Taxonomy.* TO 'evrinex'@'localhost', 'evrinex'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS Taxonomy.Taxonomy (
  id          VARCHAR(128) NOT NULL PRIMARY KEY,
  description VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS Taxonomy.Category (
  id          VARCHAR(255) NOT NULL,
  label_      VARCHAR(255),
  scheme      VARCHAR(128) NOT NULL,
  term        VARCHAR(512),
  generatedId INT,
  level_      INT,
  PRIMARY KEY (scheme, id)
);
CREATE TABLE IF NOT EXISTS Taxonomy.Attribute (
  id          VARCHAR(255) NOT NULL,
  name        VARCHAR(255),
  categoryid  VARCHAR(255),
  scheme      VARCHAR(128),
  measurement VARCHAR(128),
  unit        VARCHAR(64),
  enumeration VARCHAR(255),
  filter      INT
);
CREATE TABLE IF NOT EXISTS Taxonomy.AttributeRange (
  id   VARCHAR(255) NOT NULL,
  min_ VARCHAR(64),
  max_ VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS Taxonomy.Enumeration (
  name   VARCHAR(255) NOT NULL,
  value_ VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS Taxonomy.CategoryMapping (
  categoryid VARCHAR(255) NOT NULL,
  mappedid   VARCHAR(255) NOT NULL,
  scheme     VARCHAR(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS Taxonomy.CategoryAttributeMapping (
  categoryid  VARCHAR(255) NOT NULL,
  attributeid VARCHAR(255) NOT NULL,
  definition  VARCHAR(512),
  scheme      VARCHAR(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS Taxonomy.Variation (
  id          VARCHAR(255) NOT NULL,
  scheme      VARCHAR(128),
  mappingid   VARCHAR(255),
  mappingtype VARCHAR(64)
);
