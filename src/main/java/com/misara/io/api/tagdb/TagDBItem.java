package com.misara.io.api.tagdb;

import java.util.Map;

/**
 * Wrapper for the TagDB value fetched from the Cloud Tag DB Service
 *
 */
public class TagDBItem {

	private String tag_source;
	private String tag_type;
	private long tag_id;
	private String tag_alias;
	private String eng_unit;

	/**
	 * Reads one tag row. "tag_id" must be present and an integral JSON number, which is parsed as
	 * Long. Otherwise unboxing or the cast throws. Missing string fields become null.
	 */
	public TagDBItem(String tag_source, Map<String, Object> raw_map) {
		this.tag_source = tag_source;
		this.tag_type = (String)raw_map.get("tag_type");
		this.tag_id = (Long)raw_map.get("tag_id");
		this.tag_alias = (String)raw_map.get("tag_alias");
		this.eng_unit = (String)raw_map.get("eng_unit");
	}

	@Override
	public String toString() {
		// 150 is only a capacity hint; longer output still grows the buffer.
		StringBuilder sb = new StringBuilder(150);

		sb.append("tag_source: ").append(this.getTag_source()).append(", ");
		sb.append("tag_id: ").append(this.getTag_id()).append(", ");
		sb.append("tag_alias: ").append(this.getTag_alias()).append(", ");
		sb.append("tag_type: ").append(this.getTag_type()).append(", ");
		sb.append("eng_unit: ").append(this.getEng_unit());

		return sb.toString();
	}

	/**
	 * @return the tag_source
	 */
	public String getTag_source() {
		return tag_source;
	}

	/**
	 * @param tag_source the tag_source to set
	 */
	public void setTag_source(String tag_source) {
		this.tag_source = tag_source;
	}

	/**
	 * @return the tag_type
	 */
	public String getTag_type() {
		return tag_type;
	}

	/**
	 * @param tag_type the tag_type to set
	 */
	public void setTag_type(String tag_type) {
		this.tag_type = tag_type;
	}

	/**
	 * @return the tag_id
	 */
	public long getTag_id() {
		return tag_id;
	}

	/**
	 * @param tag_id the tag_id to set
	 */
	public void setTag_id(long tag_id) {
		this.tag_id = tag_id;
	}

	/**
	 * @return the tag_alias
	 */
	public String getTag_alias() {
		return tag_alias;
	}

	/**
	 * @param tag_alias the tag_alias to set
	 */
	public void setTag_alias(String tag_alias) {
		this.tag_alias = tag_alias;
	}

	/**
	 * @return the eng_unit
	 */
	public String getEng_unit() {
		return eng_unit;
	}

	/**
	 * @param tag_unit the eng_unit to set
	 */
	public void setEng_unit(String tag_unit) {
		this.eng_unit = tag_unit;
	}

}
