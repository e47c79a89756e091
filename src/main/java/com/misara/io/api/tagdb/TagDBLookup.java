/*
 * Caches tag definitions by source and tag id, and holds the latest OPC tag values by path. lookup
 * answers from the cache; on a miss it asks TagDBAPI for every tag of that source, stores them,
 * then checks again. Tag values are a separate map filled only through updateValue. Both are plain
 * HashMaps shared by every caller of the single instance.
 */
package com.misara.io.api.tagdb;

import biz.misara.io.opc.OPCTag50;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized lookup for TagDB info and tag-values.
 *
 */
public class TagDBLookup {

	private static final Logger logger = LoggerFactory.getLogger(TagDBLookup.class.getName());

	private static TagDBLookup instance;

	/**
	 * Returns the shared lookup instance.
	 */
	public static TagDBLookup getInstance() {
		if (instance == null) {
			instance = new TagDBLookup();
		}
		return instance;
	}

	/**
	 * Keyed by getCompoundId, for example source P;C;K and tag 30 give P;C;K:30; the source part
	 * is the caller's string exactly as passed.
	 */
	private final Map<String, TagDBItem> tagIdToTagDBItem = new HashMap<>();
	/**
	 * Time of the last successful fetch per source; a failed fetch leaves it unchanged, so the
	 * next miss tries again.
	 */
	private final Map<String, Long> tagDBLastUpdated = new HashMap<>();

	private final Map<String, OPCTag50> tagValues = new HashMap<>();

	public OPCTag50 lookupValue(String path) {
		return tagValues.get(path);
	}

	public void updateValue(String path, OPCTag50 tag) {
		tagValues.put(path, tag);
	}

	public TagDBItem lookup(long tagId, String source) {
		TagDBItem result = null;

		String tagKey = getCompoundId(tagId, source);
		if (tagIdToTagDBItem.containsKey(tagKey)) {
			result = tagIdToTagDBItem.get(tagKey);
		} else {
			refreshTagDB(source);
			if (tagIdToTagDBItem.containsKey(tagKey)) {
				result = tagIdToTagDBItem.get(tagKey);
			} else {
				// The key is still absent after a refresh, or the refresh was skipped by the
				// one-minute limit, so null is returned.
				logger.warn("tag lookup failed for "+tagId+"@"+source);
			}
		}

		return result;
	}

	// refreshes a source at most once per minute
	private void refreshTagDB(String source) {
		// Skips when the last fetch was under 60 s ago: after a fetch at 1,000,000 ms, a miss at
		// 1,059,999 is skipped and one at 1,060,000 fetches again.
		if (tagDBLastUpdated.containsKey(source) &&
				tagDBLastUpdated.get(source) > System.currentTimeMillis()-60000L) {
			return;
		}

		try {
			List<TagDBItem> items = TagDBAPI.getInstance().getTagsFor(Arrays.asList(source));
			for (TagDBItem item : items) {
				// Entries are added or overwritten but never removed, so a tag the service stops
				// returning stays cached.
				tagIdToTagDBItem.put(getCompoundId(item.getTag_id(), source), item);
			}
			tagDBLastUpdated.put(source, System.currentTimeMillis());
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	private String getCompoundId(long tagId, String source) {
		return source+":"+tagId;
	}

	public static void main(String[] args) {
		try {
			AuthenticationGateway.authenticateAsCurrent(
				new Credentials("demo.account@example.com", "<password>"));
			long startTime = System.currentTimeMillis();
			TagDBItem item = TagDBLookup.getInstance().lookup(30, "Princeton;COGEN;KEP");
			long endTime = System.currentTimeMillis();
			logger.info("["+(endTime-startTime)+"ms] recvd: "+item.toString());

			startTime = System.currentTimeMillis();
			// Same key as the first lookup, so it is answered from the cache without a request.
			item = TagDBLookup.getInstance().lookup(30, "Princeton;COGEN;KEP");
			endTime = System.currentTimeMillis();
			logger.info("["+(endTime-startTime)+"ms] recvd: "+item.toString());

			startTime = System.currentTimeMillis();
			item = TagDBLookup.getInstance().lookup(30, "Princeton;Master;DEP_SIM");
			endTime = System.currentTimeMillis();
			logger.info("["+(endTime-startTime)+"ms] recvd: "+item.toString());
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}
}
