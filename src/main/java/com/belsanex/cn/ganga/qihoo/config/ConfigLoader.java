/*
 * Lazily builds one shared ConfigLoader. It reads a bundled resource, XOR-decodes it with IBH and
 * parses a fixed sequence of fields with IPR, keeping only the enabled flag, the version and the
 * channel code. Login and pay code elsewhere call isEnabled to choose the mode they pass to
 * QihooHelper.
 */
package com.belsanex.cn.ganga.qihoo.config;

import com.belsanex.cn.ganga.base.IBH;
import com.belsanex.cn.ganga.base.IPR;
import com.belsanex.cn.ganga.base.IPW;
import com.belsanex.cn.ganga.base.IR;

import java.io.InputStream;

public class ConfigLoader
{
  private static ConfigLoader instance;
  public String version = "1";
  private int enabledFlag = 0;
  public String channelCode = "";

  /**
   * Not synchronized. Any failure during the load is caught, and fields not yet read keep their
   * defaults ("1", flag 0, empty channel code). Because instance is already set by then, a failed
   * load is never retried.
   */
  public static ConfigLoader getInstance()
  {
    if (instance == null) {
      try {
        instance = new ConfigLoader();

        // the bundled config is XOR-encoded and starts with a magic number
        byte[] data = IBH.decodeXorVB1(readConfigResource().toByteArray(), 7);
        IPR reader = new IPR(data);
        int magic = reader.readI32();
        // A wrong leading int aborts parsing, and the thrown Exception lands in the catch below.
        if (magic != -1995896575) throw new Exception();
        // Fields are read strictly in order; the discarded ones must still be consumed so that
        // later reads stay aligned.
        reader.readUTF8AsStringWithLength(2);
        reader.readUTF8AsStringWithLength(2);
        reader.readUTF8AsStringWithLength(2);
        reader.readUTF8AsStringWithLength(2);
        instance.enabledFlag = reader.readI32();
        reader.readI32();
        reader.readUTF8AsStringWithLength(2);
        instance.version = reader.readUTF8AsStringWithLength(2);
        instance.channelCode = reader.readUTF8AsStringWithLength(2);
      } catch (Throwable e) {
        new Exception("don't find the necessary configuration file").printStackTrace();
      }
    }

    return instance;
  }

  /**
   * Copies the whole resource into an IPW in 1024-byte chunks. It returns null if opening or
   * reading throws, which makes the caller's toByteArray call fail into its catch.
   */
  private static IPW readConfigResource() {
    InputStream stream = null;
    IPW writer;
    try {
      stream = ConfigLoader.class.getResourceAsStream(String.valueOf(IR.Base()) + new String(ByteArrays.EMPTY_BYTES_A));
      writer = new IPW();
      byte[] buffer = new byte[1024];
      while (true)
      {
        int read = stream.read(buffer, 0, buffer.length);
        if (read < 0) break;
        writer.write(buffer, 0, read);
      }
    }
    catch (Throwable e) {
      if (stream != null) try { stream.close(); }
        catch (Throwable ignored) {  }
      return null;
    }
    try { stream.close(); }
    catch (Throwable ignored) {  }
    return writer;
  }

  public final boolean isEnabled() {
    return (this.enabledFlag != 0);
  }
}
