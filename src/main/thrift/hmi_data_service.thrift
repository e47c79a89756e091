/*
 * HMI data service: tag servers, the tag database, polled tag updates, operator sign-in and tag
 * writes for web-service HMI clients.
 */
namespace java com.misara.io.datafeed.thrift.stubs

enum UserLevel {
  NONE,
  OPERATOR,
  SUPERVISOR,
  ADMINISTRATOR
}

enum ErrorCode {
  UNKNOWN_CLIENT,
  UNKNOWN_CREDENTIALS,
  UNKNOWN_TAG
}

exception GeneralException {
  1: ErrorCode errcode
}

struct HMIClientID {
  1: string instance_id,
  2: string ip
}

struct ConnectionID {
  1: string client,
  2: string site,
  3: string server
}

struct HMITagServers {
  1: list<ConnectionID> server_list
}

struct HMITagDBItem {
  1: i32 tag_id,
  2: string tag_alias,
  3: string tag_data_type,
  4: string eng_unit
}

struct HMITagDBItems {
  1: map<ConnectionID, list<HMITagDBItem>> tagdb
}

struct HMITagUpdateItem {
  1: i32 tag_id,
  2: string value,
  3: string quality
}

struct HMITagUpdates {
  1: list<HMITagUpdateItem> updates
}

struct HMIUserCredentials {
  1: string user,
  2: string password
}

struct TagWriteItem {
  1: i32 tag_id,
  2: string value
}

service HmiDataService {
  HMIClientID registerClient(1: HMIClientID client_id) throws (1: GeneralException err),
  HMITagServers getAllTagServers(1: HMIClientID client_id) throws (1: GeneralException err),
  HMITagDBItems getTagDatabase(1: HMIClientID client_id, 2: HMITagServers servers) throws (1: GeneralException err),
  HMITagUpdates getTagUpdates(1: HMIClientID client_id, 2: HMITagServers servers) throws (1: GeneralException err),
  UserLevel authenticateClient(1: HMIClientID client_id, 2: HMIUserCredentials cred) throws (1: GeneralException err),
  void deauthenticateClient(1: HMIClientID client_id) throws (1: GeneralException err),
  void writeTag(1: HMIClientID client_id, 2: TagWriteItem item) throws (1: GeneralException err)
}
