/*
 * Plain holder of one game role's profile fields, all kept as strings.
 */
package com.belsanex.cn.ganga.qihoo.config;

public class RoleData
{
  public String roleId;
  public String roleName;
  public String roleLevel;
  public String zoneId;
  public String zoneName;
  public String balance;
  public String vip;
  public String partyName;
}
