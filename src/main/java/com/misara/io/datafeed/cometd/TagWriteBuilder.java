/*
 * Builds the nested map for one tag-write message from a list of tags. The outer map holds a
 * header taken from the current time, the application name and the first tag's source. The inner
 * map holds parallel lists of tag ids and tag values.
 */
package com.misara.io.datafeed.cometd;

import biz.misara.io.opc.OPCTag50;

import com.misara.config.GlobalConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagWriteBuilder {

    public static Map<String, Object> makeWriteRequest(List<OPCTag50> writes) {

        Map<String, Object> payload = new HashMap();
        Map<String, Object> subPayload = new HashMap();

        // An empty list yields an empty map with no header fields at all.
        if(writes.isEmpty())
            return payload;

        OPCTag50 firstTag = writes.get(0);

        Instant now = Instant.now();

        payload.put("tstamp_str", now.toString());
        payload.put("tstamp", now.getEpochSecond());
        payload.put("sender_id", GlobalConfig.getAppName());
        // Only the first tag's source id and UUID are used, whatever the sources of the other
        // tags.
        payload.put("source_id", firstTag.getSourceId());
        payload.put("source_uuid", firstTag.getSourceUUID());
        payload.put("type", "tag_write");
        // The inner map is stored before it is filled, and the later puts show through that same
        // reference.
        payload.put("tag_write_payload", subPayload);

        subPayload.put("identity", "");
        subPayload.put("sender_session_id", "");
        subPayload.put("feedback", "all");
        subPayload.put("size", writes.size());
        subPayload.put("default_quality", 1);
        subPayload.put("default_updated_at", now.getEpochSecond());

        List<Long> tagIdList = new ArrayList();
        List<String> tagValueList = new ArrayList();

        for (OPCTag50 tag : writes) {
            // Ids and values are added in the same loop, so position i in tag_id pairs with
            // position i in tag_value.
            tagIdList.add(Long.valueOf(tag.getTagId()));
            tagValueList.add(tag.getOPCValue());
        }

        subPayload.put("tag_id", tagIdList);
        subPayload.put("tag_value", tagValueList);

        return payload;
    }
}
