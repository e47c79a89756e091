/*
 * iTrend data service: sessions, pen groups and trend data as JSON or as a plotted image.
 * DataRate, DataRateGranularlity and DataRateInterval are kept as Java sources beside the
 * generated code and are not declared here.
 */
namespace java com.misara.io.itrend.thrift

/* free-form options of a request */
struct Hints {
  1: map<string, string> options
}

struct Credentials {
  1: string username,
  2: string password,
  3: Hints hints
}

struct SessionID {
  1: string sessionid
}

/* data is JSON text describing the session */
struct SessionBundle {
  1: SessionID sessionid,
  2: string data
}

struct Pen {
  1: string pen_id,
  2: string name,
  3: string eng_unit
}

struct PenGroup {
  1: string group_id,
  2: string name
}

struct PenBundle {
  1: PenGroup group,
  2: list<Pen> pens
}

/* start_time and end_time are "yyyy-MM-dd HH:mm:ss"; an empty value leaves that side open */
struct TrendSpec {
  1: list<Pen> pens,
  2: string start_time,
  3: string end_time
}

/* json_data is {"data": {timestamp: [value per pen]}} */
struct JSONBundle {
  1: TrendSpec spec,
  2: binary json_data
}

struct PlotHints {
  1: i32 width,
  2: i32 height
}

/* image_data is a PNG */
struct ImageBundle {
  1: TrendSpec spec,
  2: binary image_data
}

exception NoDataException {
  1: string why
}

service iTrendDataService {
  SessionBundle authenticate(1: Credentials creds),
  SessionBundle ping(1: SessionID sid),
  PenBundle getPenBundle(1: SessionID sid, 2: PenGroup group),
  list<PenGroup> getAllPenGroups(1: SessionID sid),
  JSONBundle getJSONBundle(1: SessionID sid, 2: TrendSpec spec, 3: Hints hints) throws (1: NoDataException nodata),
  ImageBundle getImageBundle(1: SessionID sid, 2: TrendSpec spec, 3: PlotHints hints) throws (1: NoDataException nodata)
}
