// Build step, run after aapt: aapt 1 always gives resource type 0x01 to attr, so it numbers the
// drawables 0x7f02xxxx and AppTheme 0x7f03xxxx, while the app's R.java (kept as written) has
// drawables at 0x7f01xxxx and styles at 0x7f02xxxx. This rewrites the .ap_ in place so that each
// named type gets the id given on the command line (e.g. drawable=1 style=2): the type chunks and
// the type-name pool of resources.arsc, and every reference to the app's resources in it and in
// the compiled XML files.
// Usage: java RenumberResources.java resources.ap_ drawable=1 style=2
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class RenumberResources {
  static final int[] NEW_ID = new int[256];

  public static void main(String[] args) throws Exception {
    Path apk = Paths.get(args[0]);
    Map<String, Integer> wanted = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=");
      wanted.put(pair[0], Integer.parseInt(pair[1]));
    }
    List<String> names = new ArrayList<>();
    Map<String, byte[]> entries = new LinkedHashMap<>();
    Map<String, Integer> methods = new HashMap<>();
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
        methods.put(entry.getName(), entry.getMethod());
      }
    }
    ByteBuffer table = ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN);
    int chunk = table.getShort(2) & 0xffff;
    while (chunk < table.limit()) {
      if (table.getShort(chunk) == 0x0200) renumberPackage(table, chunk, wanted);
      chunk += table.getInt(chunk + 4);
    }
    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
      if (entry.getKey().endsWith(".xml")) remapXml(ByteBuffer.wrap(entry.getValue()).order(ByteOrder.LITTLE_ENDIAN));
    }
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        ZipEntry next = new ZipEntry(entry.getKey());
        if (methods.get(entry.getKey()) == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(entry.getValue());
          next.setMethod(ZipEntry.STORED);
          next.setSize(entry.getValue().length);
          next.setCrc(crc.getValue());
        }
        out.putNextEntry(next);
        out.write(entry.getValue());
        out.closeEntry();
      }
    }
  }

  static void renumberPackage(ByteBuffer table, int pkg, Map<String, Integer> wanted) {
    int pool = pkg + table.getInt(pkg + 268);
    int count = table.getInt(pool + 8);
    boolean utf8 = (table.getInt(pool + 16) & 0x100) != 0;
    int offsets = pool + (table.getShort(pool + 2) & 0xffff);
    int strings = pool + table.getInt(pool + 20);
    String[] types = new String[count];
    int[] oldOffsets = new int[count];
    for (int i = 0; i < count; i++) {
      oldOffsets[i] = table.getInt(offsets + 4 * i);
      types[i] = poolString(table, strings + oldOffsets[i], utf8);
    }
    // Named types take their given ids; the rest fill the free ids in their old order.
    Set<Integer> taken = new HashSet<>(wanted.values());
    int free = 1;
    for (int i = 0; i < count; i++) {
      Integer id = wanted.get(types[i]);
      if (id == null) {
        while (taken.contains(free)) free++;
        id = free++;
      }
      NEW_ID[i + 1] = id;
      table.putInt(offsets + 4 * (id - 1), oldOffsets[i]);
    }
    int chunk = pkg + (table.getShort(pkg + 2) & 0xffff);
    int end = pkg + table.getInt(pkg + 4);
    while (chunk < end) {
      int type = table.getShort(chunk);
      if (type == 0x0201 || type == 0x0202) table.put(chunk + 8, (byte) NEW_ID[table.get(chunk + 8) & 0xff]);
      if (type == 0x0201) remapEntries(table, chunk);
      chunk += table.getInt(chunk + 4);
    }
  }

  static String poolString(ByteBuffer table, int at, boolean utf8) {
    if (utf8) {
      at += (table.get(at) & 0x80) != 0 ? 2 : 1;
      int length = table.get(at) & 0x7f;
      if ((table.get(at) & 0x80) != 0) length = (length << 8) | (table.get(++at) & 0xff);
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++) bytes[i] = table.get(at + 1 + i);
      return new String(bytes, StandardCharsets.UTF_8);
    }
    int length = table.getShort(at) & 0xffff;
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) chars[i] = table.getChar(at + 2 + 2 * i);
    return new String(chars);
  }

  static void remapEntries(ByteBuffer table, int chunk) {
    int count = table.getInt(chunk + 12);
    int entries = chunk + table.getInt(chunk + 16);
    int offsets = chunk + (table.getShort(chunk + 2) & 0xffff);
    for (int i = 0; i < count; i++) {
      int offset = table.getInt(offsets + 4 * i);
      if (offset == -1) continue;
      int entry = entries + offset;
      int size = table.getShort(entry) & 0xffff;
      if ((table.getShort(entry + 2) & 1) == 0) {
        remapValue(table, entry + size);
        continue;
      }
      table.putInt(entry + 8, remap(table.getInt(entry + 8)));
      int maps = table.getInt(entry + 12);
      for (int m = 0; m < maps; m++) {
        int map = entry + size + 12 * m;
        table.putInt(map, remap(table.getInt(map)));
        remapValue(table, map + 4);
      }
    }
  }

  static void remapXml(ByteBuffer xml) {
    int chunk = xml.getShort(2) & 0xffff;
    while (chunk < xml.limit()) {
      if (xml.getShort(chunk) == 0x0102) {
        int ext = chunk + (xml.getShort(chunk + 2) & 0xffff);
        int start = ext + (xml.getShort(ext + 8) & 0xffff);
        int size = xml.getShort(ext + 10) & 0xffff;
        int count = xml.getShort(ext + 12) & 0xffff;
        for (int i = 0; i < count; i++) remapValue(xml, start + i * size + 12);
      }
      chunk += xml.getInt(chunk + 4);
    }
  }

  // A Res_value: size (2), zero (1), data type (1), data (4); references and attributes are remapped.
  static void remapValue(ByteBuffer buffer, int value) {
    int type = buffer.get(value + 3);
    if (type == 1 || type == 2) buffer.putInt(value + 4, remap(buffer.getInt(value + 4)));
  }

  static int remap(int id) {
    if (id >>> 24 != 0x7f) return id;
    return (id & 0xff00ffff) | (NEW_ID[(id >>> 16) & 0xff] << 16);
  }
}
