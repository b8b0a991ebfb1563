-- Tables that the license checker reads and writes.
create table ry_values (
    name varchar(255) not null primary key,
    value_str varchar(4000)
);

create table systemConfiguration (
    name varchar(255) not null primary key,
    sValue varchar(4000)
);

create table groupMembers (
    groupName varchar(255) not null,
    memberName varchar(255) not null
);
