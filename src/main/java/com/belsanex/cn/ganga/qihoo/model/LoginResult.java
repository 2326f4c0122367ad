/*
 * Holds the id and name read from a successful login answer.
 */
package com.belsanex.cn.ganga.qihoo.model;

public class LoginResult
{
  public String id;
  public String name;
}
