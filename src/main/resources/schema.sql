create table if not exists ct_build_entity (
  id varchar(64) not null primary key,
  packagename varchar(255),
  classname varchar(255),
  classdesc varchar(255),
  tablename varchar(255),
  idploy int default 0,
  hasauditcreate tinyint(1) default 0,
  hasauditmodify tinyint(1) default 0,
  hasdeleted tinyint(1) default 0,
  hasupload tinyint(1) default 0,
  actived tinyint(1) default 0,
  deleted int default 0,
  createtime varchar(32)
);

create table if not exists ct_field_info (
  id varchar(64) not null primary key,
  buildentityid varchar(64),
  name varchar(255),
  description varchar(255),
  type varchar(64),
  length varchar(32),
  initorder int default 0,
  shfaudit tinyint(1) default 0,
  deleted int default 0,
  relaentityid varchar(64),
  relatablename varchar(255),
  relatableid varchar(255),
  relatableshowname varchar(255),
  reladictcode varchar(255)
);

create table if not exists ct_list_config_info (
  id varchar(64) not null primary key,
  buildentityid varchar(64),
  name varchar(255),
  code varchar(255),
  addbtn tinyint(1) default 0,
  updatebtn tinyint(1) default 0,
  deletebtn tinyint(1) default 0,
  logicaldel tinyint(1) default 0,
  detailbtn tinyint(1) default 0,
  refreshbtn tinyint(1) default 0,
  exporeexcelbtn tinyint(1) default 0,
  initpagesize varchar(16),
  initialwherestr varchar(1000),
  initialorderstr varchar(255),
  deleted int default 0,
  inserttime varchar(32),
  updatetime varchar(32)
);

create table if not exists ct_list_config_field_info (
  id varchar(64) not null primary key,
  listconfiginfoid varchar(64),
  fieldid varchar(64),
  name varchar(255),
  description varchar(255),
  showtype tinyint(1) default 0,
  searchtype tinyint(1) default 0,
  ordertype tinyint(1) default 0,
  initorder int default 0,
  searchorder int default 0,
  width varchar(32),
  align int default 0,
  wordcount varchar(16),
  datefield tinyint(1) default 0,
  datepattern varchar(64),
  columntype int default 0,
  customfieldfullname varchar(255),
  thistablefield tinyint(1) default 1
);

create table if not exists ct_form_config_info (
  id varchar(64) not null primary key,
  listconfiginfoid varchar(64),
  buildentityid varchar(64),
  fieldinfoid varchar(64),
  name varchar(255),
  description varchar(255),
  addshow tinyint(1) default 0,
  updateshow tinyint(1) default 0,
  detailshow tinyint(1) default 0,
  initorder int default 0,
  formfieldtype varchar(64),
  colvalue varchar(16),
  datefield tinyint(1) default 0,
  datepattern varchar(64),
  deleted int default 0
);

create table if not exists ct_form_validation_rule (
  id varchar(64) not null primary key,
  formconfiginfoid varchar(64),
  buildentityid varchar(64),
  fieldinfoid varchar(64),
  content varchar(1000),
  vuecontent varchar(1000),
  actived tinyint(1) default 0
);

create table if not exists ct_project_info (
  ip varchar(128) not null primary key,
  path varchar(1000),
  vuepath varchar(1000)
);

create table if not exists ct_dynamic_report (
  id varchar(64) not null primary key,
  name varchar(255),
  code varchar(255),
  sqlstr text,
  datasourceconfigid varchar(64),
  deleted int default 0,
  updatetime varchar(32),
  inserttime varchar(32)
);

create table if not exists ct_report_field (
  id varchar(64) not null primary key,
  dynamicreportid varchar(64),
  name varchar(255),
  showname varchar(255),
  href varchar(1000),
  onshow tinyint(1) default 0,
  onsearch tinyint(1) default 0
);

create table if not exists ct_data_source_config (
  id varchar(64) not null primary key,
  name varchar(255),
  type varchar(64),
  driverclass varchar(255),
  dburl varchar(1000),
  dbuser varchar(255),
  dbpass varchar(255),
  onuse varchar(8),
  updatetime varchar(32),
  inserttime varchar(32)
);

create table if not exists sys_dict (
  id varchar(64) not null primary key,
  code varchar(255),
  name varchar(255),
  parentcode varchar(255),
  sort int,
  deleted int default 0
);
