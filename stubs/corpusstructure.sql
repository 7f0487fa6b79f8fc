-- Stand-in for the archive's corpus structure database: the corpus tree, the objects'
-- URLs and their access rights, with the sample corpus of stubs/corpus.
-- Loaded by stubs/setup-db with  psql -v corpus=/absolute/path/of/stubs/corpus
SET client_min_messages = warning;
DROP TABLE IF EXISTS nodes, access, archive;
CREATE TABLE nodes (node_id TEXT PRIMARY KEY, parent_id TEXT, name TEXT, format TEXT,
    node_type INTEGER, url TEXT, handle TEXT);
CREATE TABLE access (node_id TEXT, user_id TEXT);
CREATE TABLE archive (handle_prefix TEXT);

INSERT INTO archive VALUES ('11142');

-- node types: 1 corpus, 2 session, 8 annotation resource, 16 media resource
INSERT INTO nodes VALUES
 ('MPI1', NULL, 'SampleCorpus', NULL, 1, 'file:' || :'corpus', '11142/00-0000-0001'),
 ('MPI2', 'MPI1', 'session1', NULL, 2, 'file:' || :'corpus' || '/session1', '11142/00-0000-0002'),
 ('MPI3', 'MPI2', 's1.eaf', 'text/x-eaf+xml', 8, 'file:' || :'corpus' || '/session1/s1.eaf', '11142/00-0000-0003'),
 ('MPI4', 'MPI2', 'c1.cha', 'text/x-chat', 8, 'file:' || :'corpus' || '/session1/c1.cha', '11142/00-0000-0004'),
 ('MPI5', 'MPI2', 'sb1.txt', 'text/x-shoebox-text', 8, 'file:' || :'corpus' || '/session1/sb1.txt', '11142/00-0000-0005'),
 ('MPI6', 'MPI2', 't1.txt', 'text/plain', 8, 'file:' || :'corpus' || '/session1/t1.txt', '11142/00-0000-0006'),
 ('MPI7', 'MPI2', 'h1.html', 'text/html', 8, 'file:' || :'corpus' || '/session1/h1.html', '11142/00-0000-0007'),
 ('MPI8', 'MPI2', 'x1.xml', 'text/xml', 8, 'file:' || :'corpus' || '/session1/x1.xml', '11142/00-0000-0008'),
 ('MPI9', 'MPI2', 's1.tig', 'text/x-cgn-tig+xml', 8, 'file:' || :'corpus' || '/session1/s1.tig', '11142/00-0000-0009'),
 ('MPI10', 'MPI2', 's1.wav', 'audio/x-wav', 16, 'file:' || :'corpus' || '/session1/s1.wav', '11142/00-0000-0010'),
 ('MPI11', 'MPI2', 'c1.m4a', 'audio/mp4', 16, 'file:' || :'corpus' || '/session1/c1.m4a', '11142/00-0000-0011'),
 ('MPI12', 'MPI1', 'session2', NULL, 2, 'file:' || :'corpus' || '/session2', '11142/00-0000-0012'),
 ('MPI13', 'MPI12', 'r1.eaf', 'text/x-eaf+xml', 8, 'file:' || :'corpus' || '/session2/r1.eaf', '11142/00-0000-0013');

INSERT INTO access SELECT node_id, 'everybody' FROM nodes WHERE node_id NOT IN ('MPI12', 'MPI13');
INSERT INTO access VALUES ('MPI12', 'alice'), ('MPI13', 'alice');
