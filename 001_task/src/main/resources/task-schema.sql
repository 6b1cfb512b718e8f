-- Tables of the task engine. Run by H2's INIT=RUNSCRIPT on each connection, so every statement
-- may run again. Times written by DBTaskRecovery and DBTaskServerController are text
-- (yyyy/MM/dd HH:mm:ss); the DB job tables take dates.

CREATE TABLE IF NOT EXISTS task_run_status (
	serialno VARCHAR(40) PRIMARY KEY,
	statusType VARCHAR(10),
	taskname VARCHAR(200),
	taskdescribe VARCHAR(400),
	unitname VARCHAR(200),
	unitdescribe VARCHAR(400),
	begintime VARCHAR(20),
	endtime VARCHAR(20),
	status VARCHAR(2),
	executeStatus INT
);

CREATE TABLE IF NOT EXISTS task_run_history (
	serialno VARCHAR(40),
	statusType VARCHAR(10),
	inputdate VARCHAR(20),
	taskname VARCHAR(200),
	taskdescribe VARCHAR(400),
	unitname VARCHAR(200),
	unitdescribe VARCHAR(400),
	begintime VARCHAR(20),
	endtime VARCHAR(20),
	status VARCHAR(2)
);

CREATE TABLE IF NOT EXISTS task_run_interact (
	serialno VARCHAR(40),
	taskName VARCHAR(200),
	unitName VARCHAR(200),
	isinuse VARCHAR(1),
	interactType VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS taskserver_run_status (
	serialno VARCHAR(40) PRIMARY KEY,
	serverJobName VARCHAR(200),
	begintime VARCHAR(20),
	endtime VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS taskserver_run_interact (
	serialNo VARCHAR(40),
	serverJobName VARCHAR(200),
	interactType VARCHAR(10),
	isinuse VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS TASK_JOB_DISPATCH (
	jobName VARCHAR(200) PRIMARY KEY,
	status VARCHAR(1),
	bizDate DATE,
	dispatcherIp VARCHAR(200),
	beginTime TIMESTAMP,
	endTime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS TASK_JOB_GROUP (
	jobName VARCHAR(200),
	groupNo VARCHAR(20),
	status VARCHAR(1),
	groupContent VARCHAR(4000),
	errorMessage VARCHAR(4000),
	consumerIp VARCHAR(200),
	beginTime TIMESTAMP,
	endTime TIMESTAMP,
	retrycount INT,
	PRIMARY KEY (jobName, groupNo)
);
