/*
 * Public constants holding nine separate zero-length byte arrays, each its own instance; in this
 * code only EMPTY_BYTES_A is read, by ConfigLoader when it builds the path of the bundled config
 * resource.
 */
package com.belsanex.cn.ganga.qihoo.config;

public final class ByteArrays
{
  public static final byte[] EMPTY_BYTES_A = new byte[0];
  public static final byte[] EMPTY_BYTES_B = new byte[0];
  public static final byte[] EMPTY_BYTES_C = new byte[0];
  public static final byte[] EMPTY_BYTES_D = new byte[0];
  public static final byte[] EMPTY_BYTES_E = new byte[0];
  public static final byte[] EMPTY_BYTES_F = new byte[0];
  public static final byte[] EMPTY_BYTES_G = new byte[0];
  public static final byte[] EMPTY_BYTES_H = new byte[0];
  public static final byte[] EMPTY_BYTES_I = new byte[0];
}
