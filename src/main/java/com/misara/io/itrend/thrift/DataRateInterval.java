package com.misara.io.itrend.thrift;

import org.apache.thrift.TEnum;

/**
 *   Specifies the bundles data rate ...ie. granularity of the collection.
 */
public enum DataRateInterval implements TEnum {
  INTERVAL_UNCHANGED(0),
  INTERVAL_5MIN(1),
  INTERVAL_HOURLY(2),
  INTERVAL_DAILY(3);

  private final int value;

  private DataRateInterval(int value) {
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
  public static DataRateInterval findByValue(int value) { 
    switch (value) {
      case 0:
        return INTERVAL_UNCHANGED;
      case 1:
        return INTERVAL_5MIN;
      case 2:
        return INTERVAL_HOURLY;
      case 3:
        return INTERVAL_DAILY;
      default:
        return null;
    }
  }
}
