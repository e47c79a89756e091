package com.misara.io.itrend.thrift;

import org.apache.thrift.TEnum;

public enum DataRate implements TEnum {
  MIN5(0),
  MIN60(1),
  DAILY(2);

  private final int value;

  private DataRate(int value) {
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
  public static DataRate findByValue(int value) { 
    switch (value) {
      case 0:
        return MIN5;
      case 1:
        return MIN60;
      case 2:
        return DAILY;
      default:
        return null;
    }
  }
}
