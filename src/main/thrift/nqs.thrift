/*
 * Named Query Service: runs SQL statements stored on the server under a name, with the
 * substitution values the client passes.
 */
namespace java com.misara.io.nqs.thrift

enum SQLTypes {
  STRING,
  FLOAT,
  INT,
  DATE,
  TIMESTAMP,
  OTHER
}

/* one row of values as text; "null" stands for SQL NULL */
struct SingleRow {
  1: list<string> data
}

struct ResultSet {
  1: list<string> columns,
  2: list<SQLTypes> column_types,
  3: list<SingleRow> rows
}

service QueryService {
  ResultSet runQuery(1: string signature, 2: string name, 3: map<string, string> substitutions, 4: bool signed_request),
  ResultSet runUpdate(1: string signature, 2: string name, 3: map<string, string> substitutions, 4: bool signed_request)
}
