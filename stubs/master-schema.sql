-- Stand-in for the master database's tables, with only the columns the tasks read and write.
set client_min_messages = warning;
create table if not exists c_repos_database (
  connect_url varchar(400),
  connect_properties varchar(400),
  user_name varchar(100),
  password varchar(400),
  master_ind int not null default 0
);
create table if not exists c_repos_user (
  user_name varchar(100) primary key,
  password varchar(400)
);
