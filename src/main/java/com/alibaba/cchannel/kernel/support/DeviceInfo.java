/*
 * Plain holder of device fields as strings; MobileInfo.create fills only apiLevel and imei.
 */
package com.alibaba.cchannel.kernel.support;

class DeviceInfo
{
  public String manu;
  public String model;
  public String resolution;
  public String netWork;
  public String apiLevel;
  public String imei;
  public String sdDouble;
  public String sdCard;
  public String sdkVersion;
}
