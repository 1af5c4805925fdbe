/*
 * Empty interface that declares no members or constants.
 */
package com.drarivik.duba.ibattery.data;

public interface IBatteryCode {

}
