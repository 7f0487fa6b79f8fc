-- The users table of database annex that DBI reads and writes: one row of key/values per user.
SET client_min_messages = warning;
-- Loaded by stubs/setup-db. (Schemas search and ws are created by SearchCorpusDB and WSDBI.)
CREATE TABLE IF NOT EXISTS users (idx serial NOT NULL, id varchar(32), firstaccess timestamp default now(),
    lastaccess timestamp, kv text);
