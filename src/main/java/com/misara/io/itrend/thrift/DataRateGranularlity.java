package com.misara.io.itrend.thrift;

import org.apache.thrift.TEnum;

/**
 *   Specifies the bundles data rate ...ie. granularity of the collection.
 */
public enum DataRateGranularlity implements TEnum {
  INTERVAL_UNCHANGED(0),
  INTERVAL_HOURLY(1),
  INTERVAL_5MIN(2);

  private final int value;

  private DataRateGranularlity(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static DataRateGranularlity findByValue(int value) { 
    switch (value) {
      case 0:
        return INTERVAL_UNCHANGED;
      case 1:
        return INTERVAL_HOURLY;
      case 2:
        return INTERVAL_5MIN;
      default:
        return null;
    }
  }
}
